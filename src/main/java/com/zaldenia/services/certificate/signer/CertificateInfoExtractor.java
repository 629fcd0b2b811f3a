package com.zaldenia.services.certificate.signer;

import com.itextpdf.text.pdf.PdfPKCS7;

import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;

/**
 * Datos del firmante tomados del sujeto de su certificado.
 */
public class CertificateInfoExtractor {

	private final PdfPKCS7.X509Name subject;

	public CertificateInfoExtractor(X509Certificate certificate) {
		subject = PdfPKCS7.getSubjectFields(certificate);
	}

	/**
	 * Nombre y apellidos del firmante; si faltan, su CN.
	 */
	public String getCertName() {
		String givenName = subject.getField("GIVENNAME");
		String surname = subject.getField("SURNAME");
		if (givenName != null && surname != null) {
			return givenName + " " + surname;
		}
		return subject.getField("CN");
	}

	/**
	 * NIF del firmante: el SERIALNUMBER del sujeto sin el prefijo IDCES-.
	 */
	public String getNIF() {
		return StringUtils.removeStart(subject.getField("SN"), "IDCES-");
	}
}
