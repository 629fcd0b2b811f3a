/*
 * WebSocket endpoint at /certificates that answers every text message with a list of certificates,
 * formatted for the session by CertificateFormatter. The message text itself is not read. When the
 * session has a "nif" path parameter, only certificates for that NIF are fetched from the store
 * factory. Otherwise the certificates of every store are merged into one list. The open, close and
 * error callbacks only log.
 */
package com.zaldenia.services.certificate.endpoints;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.store.CertificateStore;
import com.zaldenia.ng.certificate.store.CertificateStoreFactory;
import com.zaldenia.services.certificate.service.CertificateFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

@ServerEndpoint(value = "/certificates")
public class CertificatesEndpoint {

	private static final Logger logger = LoggerFactory.getLogger(CertificatesEndpoint.class);
	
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
    	logger.info("onError");
    	// The stack trace is printed to standard error rather than through the logger.
    	t.printStackTrace();
    }
    
    @OnMessage
    public void listCertificates(Session session, String message) throws Exception {
    	logger.info("@OnMessage(listCertificates)");
        List<Certificate> certificates = null;
        String nif = session.getPathParameters().get("nif");
        if (nif != null) 
        {
        	certificates = CertificateStoreFactory.getInstance().getCertificatesByNIF(nif);
        } else
        {
		    // The stores are copied into a new list before the loop, so the loop does not walk the
		    // factory's collection directly.
		    List<CertificateStore> stores = new ArrayList<CertificateStore>(CertificateStoreFactory.getInstance().getCertificateStoresByName());
		    certificates = new ArrayList<Certificate>();
		    for (CertificateStore store : stores) 
		    {
		    	certificates.addAll(store.getCertificates());
		    }
        }
        // A formatter is obtained for each session. The response length is logged next, not its
        // content.
        String response = CertificateFormatter.getInstance(session).format(certificates);
        logger.info("Size of response: " + response.length());
	        // A send failure is printed and then swallowed, so the handler returns normally and
	        // onError is not triggered.
	        try {
	            session.getBasicRemote().sendText(response);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    }
}
