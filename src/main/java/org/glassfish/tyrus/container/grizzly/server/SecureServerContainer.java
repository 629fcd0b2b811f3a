/*
 * Builds a Tyrus WebSocket container served over TLS by one Grizzly HttpServer. createContainer
 * returns an anonymous container that shares this object's server and context path. Its start
 * reads certificate.config, configures the key and trust stores, and adds a secure listener
 * carrying the WebSocket add-on. It then starts the server and attaches handshake loggers.
 * Endpoints register under the context path current at the time of the call, and start overwrites
 * that path with its rootPath argument.
 */
package org.glassfish.tyrus.container.grizzly.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.websocket.DeploymentException;
import javax.websocket.server.ServerEndpointConfig;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.Filter;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.ssl.SSLBaseFilter;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.tyrus.core.TyrusWebSocketEngine;
import org.glassfish.tyrus.server.TyrusServerContainer;
import org.glassfish.tyrus.spi.ServerContainer;
import org.glassfish.tyrus.spi.WebSocketEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureServerContainer extends GrizzlyServerContainer {

    private final static Logger logger = LoggerFactory.getLogger(SecureServerContainer.class);
    /**
     * One server per outer object, shared by every container createContainer returns.
     */
    private final HttpServer server;
    /**
     * Written by the setter and by a container's start, and read at each registration and when the
     * handler and add-on are created.
     */
    private String contextPath;

    public SecureServerContainer() {
        this.contextPath = "";
        this.server = new HttpServer();
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public ServerContainer createContainer(Map<String, Object> properties) {

        // Only an Integer under the incoming buffer size key is used. Any other type, a missing
        // key or null properties pass null to the engine builder.
        Object o = properties == null ? null : properties.get(TyrusWebSocketEngine.INCOMING_BUFFER_SIZE);
        final Integer incommingBufferSize;
        if (o instanceof Integer) {
            incommingBufferSize = (Integer) o;
        } else {
            incommingBufferSize = null;
        }

        ServerContainer serverContainer = new TyrusServerContainer((Set<Class<?>>) null) {
            // The engine is built while the anonymous container initializes, with the container
            // itself passed to the builder.
            private final WebSocketEngine engine = TyrusWebSocketEngine.builder(this).incomingBufferSize(incommingBufferSize).build();

            @Override
            public void register(Class<?> endpointClass) throws DeploymentException {
                // contextPath is read at call time. An endpoint registered before start uses the
                // setter's value, or the empty string.
                engine.register(endpointClass, contextPath);
            }

            @Override
            public void register(ServerEndpointConfig serverEndpointConfig) throws DeploymentException {
                engine.register(serverEndpointConfig, contextPath);
            }

            @Override
            public WebSocketEngine getWebSocketEngine() {
                return this.engine;
            }

            @Override
            public void start(String rootPath, int port) throws IOException, DeploymentException {

                // This writes the outer field, so later registrations and other containers from
                // the same object see rootPath.
                contextPath = rootPath;

                Properties cc = new Properties();
                // If certificate.config is not on the classpath, getResource returns null and
                // start fails before the server is touched.
                cc.load(SecureServerContainer.class.getClassLoader().getResource("certificate.config").openStream());
                
                // wss.path is resolved against the working directory and normalized, so
                // "certs/../keys" becomes the absolute keys directory. The store file names are
                // then joined with "/".
                File path = Paths.get(cc.getProperty("wss.path")).toAbsolutePath().normalize().toFile();

                String keystore = path.getAbsolutePath() + "/" + cc.getProperty("wss.keystore");
                String truststore = path.getAbsolutePath() + "/" + cc.getProperty("wss.truststore");
                String password = cc.getProperty("wss.password");
                String hostname = cc.getProperty("wss.hostname");

                logger.info("keystore: " + keystore);
                logger.info("truststore: " + truststore);

                ServerConfiguration config = server.getServerConfiguration();
                config.addHttpHandler(new CustomHttpHandler(contextPath), contextPath);

                SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();
                // Values taken from system properties come first, and the explicit setters below
                // override the store files and passwords.
                sslContextConfigurator.retrieve(System.getProperties());

                sslContextConfigurator.setKeyStoreFile(keystore);
                sslContextConfigurator.setTrustStoreFile(truststore);

                sslContextConfigurator.setKeyStorePass(password);
                // Both stores are opened with the same wss.password value.
                sslContextConfigurator.setTrustStorePass(password);

                sslContextConfigurator.setKeyManagerFactoryAlgorithm("SunX509");

                logger.info("SSLContexConfigurator: " + sslContextConfigurator);

                // An invalid SSL configuration is only logged, and startup continues with it.
                boolean isConfigurationValid = sslContextConfigurator.validateConfiguration(true);
                if (!isConfigurationValid) {
                    logger.error("SSL Context Configuration invalid.");
                }

                // The listener binds to wss.hostname and the port passed to start.
                NetworkListener wssListener = new NetworkListener("wss", hostname, port);
                wssListener.setSecure(true);

                // The three false flags give server mode with no client certificate requested or
                // required.
                SSLEngineConfigurator sslEngineConfigurator = new SSLEngineConfigurator(sslContextConfigurator, false, false, false);
                wssListener.setSSLEngineConfig(sslEngineConfigurator);
                // A negative idle timeout keeps idle keep-alive connections open with no time
                // limit.
                wssListener.getKeepAlive().setIdleTimeoutInSeconds(-1);

                WebSocketAddOn webSocketAddOn = new WebSocketAddOn(this, contextPath);

                wssListener.registerAddOn(webSocketAddOn);

                server.addListener(wssListener);

                // The Grizzly server starts before the Tyrus parent start runs with the same root
                // path and port.
                server.start();

                super.start(rootPath, port);

                // The filter chain is walked after the server has started and the listener has
                // built it. Each SSLBaseFilter found gets a listener that logs handshake start,
                // completion and failure.
                for (Filter filter : wssListener.getFilterChain()) {
                    if (filter instanceof SSLBaseFilter) {
                        SSLBaseFilter sslFilter = (SSLBaseFilter) filter;
                        sslFilter.addHandshakeListener(new SSLBaseFilter.HandshakeListener() {

                            @Override
                            public void onStart(Connection conn) {
                                logger.info("Connection started " + conn);
                            }

                            @Override
                            public void onComplete(Connection conn) {
                                logger.info("Connection completed " + conn);
                            }

                            @Override
                            public void onFailure(Connection conn, Throwable failure) {
                                logger.error("Connection failed: " + failure.getMessage());
                            }
                        });
                    }
                }

            }

            @Override
            public void stop() {
                if (server != null) {
                    // The container's stop shuts the shared server down immediately, unlike the
                    // outer stop, which asks for a graceful shutdown.
                    server.shutdownNow();
                }
                super.stop();
            }
        };

        return serverContainer;
    }

    /**
     * Shuts down the shared server gracefully without calling stop on any container built by
     * createContainer.
     */
    public void stop() {
        server.shutdown();
    }
}
