/*
 * Runs Service.main on its own thread and waits until /ping answers. It then checks the ping
 * replies, the HTTPS root with its CORS header, and that quitting from the UI notifies control
 * listeners, ends main and shuts the service. Only the quit test has an order, the last one,
 * because it stops the service the other tests share.
 */
package com.zaldenia.services.certificate.service;

import static com.zaldenia.services.certificate.service.Client.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldenia.services.certificate.ui.UI;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceTest {

	private static Thread main;

	@BeforeAll
	static void startService() throws Exception {
		// The thread is kept so the last test can join it; an exception from Service.main is
		// rethrown inside that thread and does not fail startService.
		main = new Thread(() -> {
			try {
				Service.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.start();
		// The loop polls up to 100 times, 200 ms apart, for about 20 seconds; if the service never
		// answers, it returns silently and the tests fail on their own.
		for (int i = 0; i < 100; i++) {
			try {
				ask("/ping", "ping");
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}

	@Test
	void pingAnswersPongAndAnythingElseWtf() throws Exception {
		assertEquals("pong", ask("/ping", "ping"));
		// Any message other than ping gets wtf?, even pong.
		assertEquals("wtf?", ask("/ping", "pong"));
	}

	@Test
	void httpsRootAnswersWithCorsHeaders() throws Exception {
		SSLContextConfigurator ssl = new SSLContextConfigurator();
		// The HTTPS server on 9443 presents a certificate this trust store lets the connection
		// accept, which the JDK default would not.
		ssl.setTrustStoreFile("wss/truststore.jks");
		ssl.setTrustStorePass("changeit");
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:9443/").openConnection();
		connection.setSSLSocketFactory(ssl.createSSLContext().getSocketFactory());
		assertEquals(200, connection.getResponseCode());
		assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void quitReachesTheListenersStopsTheServerAndEndsMain() throws Exception {
		CountDownLatch reached = new CountDownLatch(1);
		// The listener is registered before quit, so the latch counts down when ControlServer
		// notifies its listeners.
		ControlServer.addControlListener(reached::countDown);
		UI.getInstance().quit();
		assertTrue(reached.await(10, TimeUnit.SECONDS));
		main.join(10000);
		assertFalse(main.isAlive());
		// Once the service is stopped, a ping fails and a second stop request throws.
		assertThrows(Exception.class, () -> ask("/ping", "ping"));
		assertThrows(Exception.class, () -> new Service().requestStop());
	}
}
