/*
 * WebSocket endpoint at /control. It logs each text message and calls ControlServer.shutdown when
 * the text is exactly "shutdown". Any other text is only logged, and no reply is ever sent.
 */
package com.zaldenia.services.certificate.endpoints;

import com.zaldenia.services.certificate.service.ControlServer;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(value = "/control")
public class ControlEndpoint {

	private static final Logger logger = LoggerFactory.getLogger(ControlEndpoint.class);
	
    @OnOpen
    public void onOpen(Session session, EndpointConfig config) throws IOException {
    	logger.info("onOpen");
    }
 
    @OnClose
    public void onClose(Session session, CloseReason reason) throws IOException {
    	logger.info("onClose");
    }
 
    @OnError
    public void onError(Session session, Throwable t) {
    	// Logs the throwable with an empty message.
    	logger.error("", t);
    }
    
    @OnMessage
    public void message(Session session, String message) throws Exception {
    	logger.info(message);
    	// The match is exact and case-sensitive, so "Shutdown" or "shutdown " does nothing.
    	if (message.equals("shutdown")) {
    		ControlServer.shutdown();
    	}
    }
}
