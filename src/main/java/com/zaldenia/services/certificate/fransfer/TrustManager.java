package com.zaldenia.services.certificate.fransfer;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Gestor de certificados de las conexiones HTTPS de descarga y subida: acepta el
 * certificado del servidor.
 */
public class TrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
