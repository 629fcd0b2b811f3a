/*
 * Stand-in for the maker's certificate-store library (com.zaldenia.ng.certificate), which no
 * registry serves: a certificate of a store, with the data the service shows and signs with.
 */
package com.zaldenia.ng.certificate;

import com.itextpdf.text.pdf.PdfPKCS7;
import com.zaldenia.ng.certificate.store.CertificateStore;

import java.security.cert.X509Certificate;

public class Certificate {

	private final CertificateStore certificateStore;
	private final String alias;
	private final X509Certificate x509Certificate;
	private String titleName;
	private String dpmtName;

	public Certificate(CertificateStore certificateStore, String alias, X509Certificate x509Certificate) {
		this.certificateStore = certificateStore;
		this.alias = alias;
		this.x509Certificate = x509Certificate;
		titleName = PdfPKCS7.getSubjectFields(x509Certificate).getField("T");
		dpmtName = PdfPKCS7.getSubjectFields(x509Certificate).getField("OU");
	}

	public CertificateStore getCertificateStore() {
		return certificateStore;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public String getPrettyName() {
		return PdfPKCS7.getSubjectFields(x509Certificate).getField("CN");
	}

	public String getIssuerName() {
		return x509Certificate.getIssuerX500Principal().getName();
	}

	public String getPrivateKeyAlias() {
		return alias;
	}

	public String getPublicKeyAlias() {
		return alias;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getDpmtName() {
		return dpmtName;
	}

	public void setDpmtName(String dpmtName) {
		this.dpmtName = dpmtName;
	}
}
