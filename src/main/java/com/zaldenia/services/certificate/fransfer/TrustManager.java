package com.zaldenia.services.certificate.fransfer;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Gestor de certificados de las conexiones HTTPS de descarga y subida: comprueba el
 * certificado del servidor con los certificados de confianza de Java.
 */
public class TrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;

	public TrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JRE's default trust store, so only servers
		// trusted by Java pass.
		factory.init((KeyStore) null);
		// The cast holds for the default PKIX algorithm, whose first trust manager is an
		// X509TrustManager.
		trustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// An untrusted chain, such as a self-signed one, throws here and the HTTPS handshake
		// fails.
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
