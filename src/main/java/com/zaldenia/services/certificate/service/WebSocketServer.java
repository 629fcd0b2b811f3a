/*
 * Runs the secure WebSocket server. getConfig loads certificate.config from the classpath into new
 * Properties on each call. start reads wss.port, builds a Tyrus Grizzly SecureServerContainer,
 * adds the ping, certificates, sign and control endpoints and listens under / on that port. stop
 * stops that container, so start must run first.
 */
package com.zaldenia.services.certificate.service;

import com.zaldenia.services.certificate.endpoints.CertificatesEndpoint;
import com.zaldenia.services.certificate.endpoints.ControlEndpoint;
import com.zaldenia.services.certificate.endpoints.PingEndpoint;
import com.zaldenia.services.certificate.endpoints.SignEndpoint;

import java.io.IOException;
import java.util.Properties;

import org.glassfish.tyrus.container.grizzly.server.SecureServerContainer;
import org.glassfish.tyrus.spi.ServerContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketServer {

	private static final Logger logger = LoggerFactory.getLogger(WebSocketServer.class);

	private ServerContainer container;

	/**
	 * Leer la configuración del servicio (certificate.config).
	 */
	static Properties getConfig() throws IOException {
		Properties config = new Properties();
		// getResource returns null when certificate.config is not on the classpath, so openStream
		// then throws NullPointerException.
		config.load(WebSocketServer.class.getClassLoader().getResource("certificate.config").openStream());
		return config;
	}

	public void start() throws Exception {
		// A missing or non-numeric wss.port makes parseInt throw NumberFormatException before any
		// container is created; the text 8443 gives port 8443.
		int port = Integer.parseInt(getConfig().getProperty("wss.port"));
		container = new SecureServerContainer().createContainer(null);
		container.addEndpoint(PingEndpoint.class);
		container.addEndpoint(CertificatesEndpoint.class);
		container.addEndpoint(SignEndpoint.class);
		container.addEndpoint(ControlEndpoint.class);
		// Endpoints are added before start, so all four are served from the first connection.
		container.start("/", port);
		logger.info("wss listener started on port " + port);
	}

	public void stop() {
		// If start never ran, or failed before assigning container, container is null here and
		// this throws NullPointerException.
		container.stop();
		logger.info("wss listener stopped");
	}
}
