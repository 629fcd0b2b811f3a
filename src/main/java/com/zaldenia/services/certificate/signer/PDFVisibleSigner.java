package com.zaldenia.services.certificate.signer;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.services.certificate.document.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Calendar;

/**
 * Firma PDF con caja de firma visible de aspecto propio: la apariencia de iText con el
 * firmante, la fecha y el motivo.
 */
public class PDFVisibleSigner extends PdfSigner {

	/**
	 * Firma el documento con el certificado en el recuadro indicado.
	 * @param certificate Certificado del almacén.
	 * @param doc Documento.
	 * @param rect Recuadro de la firma; null, el de por defecto en la última página.
	 * @return Contenido firmado.
	 */
	public byte[] sign(Certificate certificate, Document doc, Rectangle rect) throws Exception {
		KeyStore keyStore = certificate.getCertificateStore().getKeyStore();
		keyStore.load(null, "".toCharArray());
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(certificate.getPrivateKeyAlias(), "".toCharArray());
		java.security.cert.Certificate[] chain = keyStore.getCertificateChain(certificate.getPublicKeyAlias());

		PdfReader reader = new PdfReader(doc.getContent());
		ByteArrayOutputStream fout = new ByteArrayOutputStream();
		PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, isMultiple());
		PdfSignatureAppearance sap = stp.getSignatureAppearance();
		sap.setAcro6Layers(true);
		sap.setCrypto(privateKey, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
		sap.setReason(getReason());
		sap.setContact(getContact());
		sap.setSignDate(Calendar.getInstance());
		if (rect == null) {
			rect = new Rectangle(36, 36, 276, 116);
		}
		sap.setVisibleSignature(rect, reader.getNumberOfPages(), null);
		stp.close();
		return fout.toByteArray();
	}
}
