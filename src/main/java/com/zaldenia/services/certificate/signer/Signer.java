package com.zaldenia.services.certificate.signer;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.store.CertificateStoreFactory;
import com.zaldenia.services.certificate.document.Document;

import java.net.URL;
import java.util.Properties;

/**
 * Firmador de documentos.  Firma cualquier objeto de la clase Document que reciba.
 * Tiene parametrizadas varias de las características que pueden cambiar.
 *
 */
public class Signer {
	
	/**
	 * Base address for CSV lookup, copied into each PdfSigner as csvURL.
	 */
	private String qrUrl;

	/*
	 * Firmador con la caja de firma del servicio (CSV y QR)
	 */
	public boolean sign(String certSerialNumber, Document doc) throws Exception {
		
		//Obtenemos nuestra instancia del Almacén de Certificados
		CertificateStoreFactory factory = CertificateStoreFactory.getInstance();
		
		//Obtenemos el Certificado correspondiente
		Certificate certificate = factory.getCertificateBySerialNumber(certSerialNumber);
		
		//Validamos su existencia
		if( certificate == null ) throw new Exception("Certificate with Serial Number "+certSerialNumber+" not found");
		
		//Establecemos los parametros de la firma
		PdfSigner pdfSigner = new PdfSigner();
		
		//Múltiples firmantes
		pdfSigner.setMultiple(true);
		
		//Documento certificado sin cambios permitidos posteriores a la firma
		pdfSigner.setCertifiedNoChanges(false);
		
		//Sello de tiempo 
		pdfSigner.setIncorporeTimestamp( false );
		
		pdfSigner.setReason("Signed by Signature Box");
		
		//Alguien a quien contactar en caso de necesitar verificar algo para la firma
		pdfSigner.setContact("");
		
		// qrUrl becomes the base of the CSV address and the QR link; if it is left unset, it is
		// printed as "null".
		pdfSigner.setCsvURL(qrUrl);
		
		pdfSigner.setVisible(true);
		
		//Realizamos la Firma
		return pdfSigner.sign(certificate, doc);
		
	}
	
	/**
	 * Firmador con la posibilidad de añadir una caja de firma visible
	 * 
	 * @param certSerialNumber
	 * @param doc
	 * @param visible
	 * @return
	 * @throws Exception
	 */
	public boolean sign(String certSerialNumber, Document doc, boolean visible) throws Exception {
		
		// A false flag still goes through sign(String, Document), which also draws a visible box
		// with CSV and QR code.
		if( ! visible ) return sign(certSerialNumber, doc);
		
		//Obtenemos nuestra instancia del Almacén de Certificados
		CertificateStoreFactory factory = CertificateStoreFactory.getInstance();
		
		//Obtenemos el Certificado correspondiente
		Certificate certificate = factory.getCertificateBySerialNumber(certSerialNumber);
		
		//Validamos su existencia
		if( certificate == null ) throw new Exception("Certificate with Serial Number "+certSerialNumber+" not found");
		
		//Need a Certificate on the Document.
		doc.setCertificate(certificate);
		
		//Establecemos los parametros de la firma
		PDFVisibleSigner pdfSigner = new PDFVisibleSigner();
		
		//Múltiples firmantes
		pdfSigner.setMultiple(true);
		
		//Documento certificado sin cambios permitidos posteriores a la firma
		pdfSigner.setCertifiedNoChanges(false);
		
		//Sello de tiempo 
		pdfSigner.setIncorporeTimestamp( false );


		//Configuración del motivo de la firma
		
		Properties properties = new Properties();
		// If ecs.config is missing from the classpath, getResource returns null and openStream
		// throws NullPointerException.
		URL configURL = Signer.class.getClassLoader().getResource("ecs.config");
		properties.load(configURL .openStream());
		String showReason = properties.getProperty("sign.reason.show");
		if( showReason == null ) showReason = "";
		String reasonSource = properties.getProperty("sign.reason.source");
		if( reasonSource == null ) reasonSource = "";
		
		// With the DEBUG system property set to true, a fixed title and department overwrite the
		// certificate's own, and the "altnames" reason then prints them.
		boolean DEBUG = Boolean.parseBoolean(System.getProperty("DEBUG", "false"));
		if( DEBUG ) {
			certificate.setTitleName("Responsable Departamento");
			certificate.setDpmtName("C\u00e1tedra de Circuitos");
		}
		
		//Sane defaults
		String reason = ""; 
		// Reason text appears only when sign.reason.show is exactly "true"; an unknown source
		// leaves it empty. With "altnames" each present value starts on its own line, so the
		// reason begins with a newline. A missing ecs.version is printed as "null".
		if( showReason.equals("true") ){
			if( reasonSource.equals("zaldenia") ) {
				String version = properties.getProperty("ecs.version");
				reason = "Signed by Sample Certificate Service v"+version;
			} else if( reasonSource.equals("altnames") ) {
				String cargo = certificate.getTitleName();
				if( cargo != null && cargo.length() > 0 )
					reason = reason + "\nCargo: "+cargo;
				String dpmt = certificate.getDpmtName();
				if( dpmt != null && dpmt.length() > 0 )
					reason = reason + "\nUnidad: "+dpmt;
			} 
		}
		pdfSigner.setReason(reason);
		
		//Alguien a quien contactar en caso de necesitar verificar algo para la firma
		pdfSigner.setContact("");
		
		
		pdfSigner.setVisible(true);
		
		//Realizamos la Firma
		byte[] signedDoc = pdfSigner.sign(certificate, doc, null);
		
		//Seteamos el contenido firmado en nuestro documento interno
		doc.setSignedContent(signedDoc);
		
		return true;
		
	}

	public void setQrUrl(String qrUrl) {
		this.qrUrl = qrUrl;
	}

	public String getQrUrl() {
		return qrUrl;
	}
	
}
