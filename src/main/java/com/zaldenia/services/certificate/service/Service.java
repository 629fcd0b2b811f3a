/*
 * Runs the service process. main starts the wss server, registers this object for shutdown and
 * shows the tray icon, then blocks on a latch. onShutdown stops the server, hides the icon and
 * releases the latch, which lets main return. requestStop works from another process: it opens a
 * client session to /control on the configured host and port and sends the text shutdown.
 */
package com.zaldenia.services.certificate.service;

import com.zaldenia.services.certificate.endpoints.ControlListener;
import com.zaldenia.services.certificate.ui.UI;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.client.SslContextConfigurator;
import org.glassfish.tyrus.client.SslEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arranque del servicio: servidor wss, escucha de /control e icono de bandeja.
 */
public class Service implements ControlListener {

	private static final Logger logger = LoggerFactory.getLogger(Service.class);

	/**
	 * Count of one, so a single onShutdown call is enough to release main.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	private WebSocketServer server;

	public static void main(String[] args) throws Exception {
		Service service = new Service();
		service.start();
		// Blocks the main thread until onShutdown calls countDown.
		service.stopped.await();
	}

	public void start() throws Exception {
		server = new WebSocketServer();
		server.start();
		// Registration comes after server.start, so if the server fails to start the exception
		// leaves start before this service is registered.
		ControlServer.addControlListener(this);
		UI.getInstance().showTrayIcon();
	}

	@Override
	public void onShutdown() {
		// This call sits outside the try, so if it throws, the tray icon is not hidden and the
		// latch is not released.
		server.stop();
		try {
			// Errors from the tray are only logged, so countDown below still runs.
			UI.getInstance().hideTrayIcon();
		} catch (Exception e) {
			logger.error("", e);
		}
		stopped.countDown();
	}

	/**
	 * Pedir al servicio en marcha que se detenga, enviando shutdown a /control.
	 */
	public void requestStop() throws Exception {
		// The endpoint does nothing on open; the session is used only to send one message.
		Session session = connect("/control", new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
			}
		});
		session.getBasicRemote().sendText("shutdown");
		session.close();
	}

	/**
	 * Abrir una sesión wss con el servicio configurado, confiando en su almacén de confianza.
	 */
	static Session connect(String path, Endpoint endpoint) throws Exception {
		Properties config = WebSocketServer.getConfig();
		SslContextConfigurator sslContextConfigurator = new SslContextConfigurator();
		// The trust store path is wss.path joined with wss.truststore, and wss.password opens it.
		sslContextConfigurator.setTrustStoreFile(Paths.get(config.getProperty("wss.path"), config.getProperty("wss.truststore")).toString());
		sslContextConfigurator.setTrustStorePassword(config.getProperty("wss.password"));
		ClientManager client = ClientManager.createClient();
		client.getProperties().put(ClientProperties.SSL_ENGINE_CONFIGURATOR, new SslEngineConfigurator(sslContextConfigurator));
		URI uri = URI.create("wss://" + config.getProperty("wss.hostname") + ":" + config.getProperty("wss.port") + path);
		return client.connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(), uri);
	}
}
