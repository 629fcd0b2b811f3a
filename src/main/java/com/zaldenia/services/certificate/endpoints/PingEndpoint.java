/*
 * WebSocket endpoint at /ping. It replies "pong" when the text is exactly "ping" and "wtf?" for
 * anything else.
 */
package com.zaldenia.services.certificate.endpoints;

import java.io.IOException;

import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(value = "/ping")
public class PingEndpoint {

	private static final Logger logger = LoggerFactory.getLogger(PingEndpoint.class);
	
    @OnMessage
    public void onPing(Session session, String message) throws Exception {
    	logger.info("message=" + message);
    	String response = "pong";
    	
    	// The comparison is case-sensitive, so "PING" gets "wtf?".
    	if (!message.equals("ping")) {
        	response = "wtf?";
    	}
        // A send failure is logged and not rethrown.
        try {
            session.getBasicRemote().sendText(response);
        } catch (IOException e) {
        	logger.error("", e);
        }
    }
}
