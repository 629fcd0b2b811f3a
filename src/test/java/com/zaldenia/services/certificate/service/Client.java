/*
 * Opens a WebSocket session to a service path, sends one text message, waits up to 60 seconds for
 * the first text reply and closes the session whatever happens.
 */
package com.zaldenia.services.certificate.service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Test helper: a web page's side of the service, one message and its answer.
 */
public class Client {

	public static String ask(String path, String message) throws Exception {
		CompletableFuture<String> answer = new CompletableFuture<>();
		// The handler is added in onOpen, before any message is sent; the future keeps the first
		// reply, and later ones change nothing.
		Session session = Service.connect(path, new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(String.class, (MessageHandler.Whole<String>) answer::complete);
			}
		});
		try {
			session.getBasicRemote().sendText(message);
			// After 60 seconds get throws a TimeoutException, which ServiceTest's startup loop
			// treats like any other failure to reach the service.
			return answer.get(60, TimeUnit.SECONDS);
		} finally {
			session.close();
		}
	}
}
