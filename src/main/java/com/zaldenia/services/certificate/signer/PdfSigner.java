/*
 * Signs PDF bytes with a private key from the certificate's key store and returns the signed PDF.
 * It can also draw a visible signature box, add a timestamp from a TSA server, and embed an OCSP
 * response. The public sign(Certificate, Document) loads the key and chain, copies the document's
 * CSV into the csv field, and calls sign(byte[], ...). That method opens a PdfStamper in append or
 * certifying mode and passes it to the private sign, which fills in the signature appearance.
 * iText then either signs when the stamper closes, or, when a timestamp is wanted, addTimestamp
 * reserves space and writes a PKCS#7 built by genPKCS7Signature. Every step reads the instance
 * fields, so all setters must be called before signing.
 */
package com.zaldenia.services.certificate.signer;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.misc.OS;
import com.zaldenia.services.certificate.document.Document;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.TSAClientBouncyCastle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Esta clase realiza la firma de los documentos PDF.  La firma puede incluir una
 * caja de firma visible con imagen de marca de agua, sellado de tiempo, validación
 * OCSP e incorporación de metadatos.  Se pueden parametrizar varias de las
 * características de la firma.
 *
 */

public class PdfSigner {
	
	

	private static final Logger logger = LoggerFactory.getLogger(PdfSigner.class);
	
	/**
	 * Page value meaning the document's last page; getRealPage turns it into the page count.
	 */
	public final static int LAST_PAGE = -1;
	/**
	 * Default for page; because it is negative, getRealPage maps it to page 1 unless setPage is
	 * called.
	 */
	private final static int UNDEFINED_PAGE = -2;
	// Espacio reservado para la firma codificada
	private static final int contentEst = 15000;
	
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

 
    /**
     * Reason, location and contact are copied into the signature only when they are non-empty.
     */
    String location;
    String reason;
    String name;
    String contact;
    String signatureText;
    String signatureWatermark;
    /**
     * Image bytes for the box, used only when signatureWatermark (a file name or URL passed to
     * Image.getInstance) is null.
     */
    byte[] signatureWatermarkContent;
    boolean visible;
    /**
     * isMultiple chooses append mode; certifiedNoChanges is applied only when isMultiple is false.
     */
    boolean isMultiple;
    boolean certifiedNoChanges;
    /**
     * incorporeTimestamp switches to external signing with a TSA; incorporeOCSPValidation only has
     * an effect on that path.
     */
    boolean incorporeTimestamp;
    boolean incorporeOCSPValidation;
    
	/**
	 * Raw page request, resolved against the real page count by getRealPage.
	 */
	int page = UNDEFINED_PAGE;
	/**
	 * Box corners default to -1; addSignatureInfo overwrites them from the signature count, and
	 * getImageScale reads them.
	 */
	int posX1=-1, posY1=-1, posX2=-1, posY2=-1;
	/**
	 * TSA server URL and credentials handed to TSAClientBouncyCastle; the server must be set once
	 * timestamps are enabled.
	 */
	String tspServer, tspUser, tspPass;
	/**
	 * CSV code taken from the document by sign(Certificate, Document), then printed in the first
	 * signer's box and put into the QR URL.
	 */
	private String csv;
	/**
	 * Base URL used both in the legal text and as the prefix of the QR link.
	 */
	private String csvURL;
	
    

    /**
     * Firma PDF genérico utilizando el almacén de certificados
     * @param certificate
     * @param doc
     * @return
     * @throws Exception
     */
    public boolean sign(Certificate certificate, Document doc) throws Exception {
    	
    	//Obtenemos el Keystore
		KeyStore keyStore = certificate.getCertificateStore().getKeyStore();
		
		//Password del almacen de certificados
		String pass = "";
		
		//Get Certificate
		X509Certificate x509certificate = certificate.getX509Certificate();
		
		//Fix. En el caso de MAC hardcodeamos la Password
		if( OS.isMac() ) pass = "<KEYSTORE_PASSWORD>";
		
		// Necessary to initialize. Otherwise NullPointerException
		keyStore.load(null, "".toCharArray());
		
		// The private key is requested under this alias with pass and, if that gives null, again
		// with a null password; the chain comes from the public key alias.
		String privateKeyAlias = certificate.getPrivateKeyAlias();

		//Tratamos de obtener la Key con la Password
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, pass
				.toCharArray());
		//Si no se obtiene tratamos de nuevo 
		if (privateKey == null) {
			// null password
			privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, null);
		}
		
		// The chain order matters later: chain[0] is treated as the signer and chain[1] as its
		// issuer for OCSP.
		java.security.cert.Certificate[] chain = keyStore
				.getCertificateChain(certificate.getPublicKeyAlias());
		
		// Must be set before signing, because the CSV box and the QR code read this field while
		// the appearance is drawn.
		this.csv = doc.getCsv();
		
		// A null result means the byte-level sign caught and logged an exception; here it becomes
		// a thrown exception.
		byte[] signedContent = sign(doc.getContent(), privateKey, chain, x509certificate);
		if (signedContent == null) throw new Exception("No se pudo firmar el documento");

    	//Seteamos el contenido firmado en nuestro documento interno
    	doc.setSignedContent(signedContent);
    	
    	// Failures never return false here; they surface as exceptions.
    	return true;
    }

    /**
     * Firma PDF
     * Se toma como input pdf raw byte content en un documento PDF.
     * @param pdf
     * @param key
     * @param chain
     * @param cert
     * @return
     */
    public byte[] sign(byte[] pdf, PrivateKey key, java.security.cert.Certificate[] chain, X509Certificate cert) {
        try {
            PdfReader reader = new PdfReader(pdf);
            ByteArrayOutputStream fout = new ByteArrayOutputStream();
 
            PdfStamper stp = null;
            PdfSignatureAppearance sap = null;

            // In append mode the signature is added as an incremental update, so signatures
            // already in the PDF are kept; '\0' keeps the input's PDF version.
            if (isMultiple()) {
                // true = append as an additional signature
                stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
                sap = stp.getSignatureAppearance();
            } else { // first signature - Certified Documents
                // Without append mode iText rewrites the whole file; only this branch may set the
                // certification level.
                stp = PdfStamper.createSignature(reader, fout, '\0');
                sap = stp.getSignatureAppearance();
                if (isCertifiedNoChanges()) {
                	sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED); // no changes allowed
                }
            }

            // The reader is passed along so the appearance code can count pages and existing
            // signatures.
            sign(pdf, reader, stp, sap, key, chain, cert);
            
            // The buffer holds the complete PDF only because the private sign has closed the
            // stamper or appearance by this point.
            return fout.toByteArray();
        } catch (Exception e) {
        	// Any exception, including a missing TSA server, is logged and turned into a null
        	// result.
        	logger.error("", e);
            return null;
        }
    }


	private void sign(byte[] pdf, PdfReader reader, PdfStamper pdfStamper, PdfSignatureAppearance sap, PrivateKey privateKey, java.security.cert.Certificate[] chain, X509Certificate x509certificate) throws Exception {
        // Metadata and the sign date are set first, then the visible box, then the crypto
        // material; the date is the current time.
        if (!StringUtils.isEmpty(getReason()))
            sap.setReason(getReason());
        if (!StringUtils.isEmpty(getLocation()))
            sap.setLocation(getLocation());
        if (!StringUtils.isEmpty(getContact()))
            sap.setContact(getContact());
        sap.setSignDate(Calendar.getInstance());

        // The box must be placed before setCrypto and before close, since the appearance is fixed
        // once the stamper closes.
        if (isVisible())
           setVisible(reader, sap, x509certificate);
 
        // Uses the Acrobat 6 layer set, so only layer 2 (text) needs to be filled in the box
        // methods.
        sap.setAcro6Layers(true);
        // With WINCER_SIGNED iText builds the PKCS#7 itself when the stamper closes; the timestamp
        // branch replaces this with its own dictionary.
        sap.setCrypto(privateKey, chain, null, PdfSignatureAppearance.WINCER_SIGNED);

        if (incorporeTimestamp()) {
            // Filter is PPKMS by default and PPKLite when OCSP is enabled; the subfilter is
            // detached PKCS#7 in both cases.
            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKMS,PdfName.ADBE_PKCS7_DETACHED);
            if ( incorporeOCSPValidation() ) dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            if (!StringUtils.isEmpty(getReason()))
                dic.setReason(getReason());
            if (!StringUtils.isEmpty(getLocation()))
                dic.setLocation(getLocation());
            if (!StringUtils.isEmpty(getContact()))
                dic.setContact(getContact());
            // The dictionary date is taken from sap so the dictionary and the appearance carry the
            // same time.
            dic.setDate(new PdfDate(sap.getSignDate()));
            sap.setCryptoDictionary(dic);
            addTimestamp(sap, privateKey, chain);
        } else
            pdfStamper.close();
	}

    /**
     * Adds a signature timestamp
     * @param sap
     * @param privateKey
     * @param chain
     * @throws Exception
     */
    private void addTimestamp(PdfSignatureAppearance sap, PrivateKey privateKey, java.security.cert.Certificate[] chain) throws Exception{
        // Checked before preClose so nothing is reserved when no TSA server is configured.
        if (StringUtils.isEmpty(getTspServer()))          
            throw new Exception("Para incorporar sellado de tiempo es obligado indicar el servidor de sellado de tiempo");
        
        HashMap<PdfName,Integer> exc = new HashMap<PdfName,Integer>();
        // The signature is written as hex, so 15000 bytes need 15000*2 = 30000 characters plus 2
        // for the angle brackets, giving 30002.
        exc.put(PdfName.CONTENTS, contentEst * 2 + 2);
        
        // reserve space for the signature contents
        sap.preClose(exc);
        
        // The range stream covers every byte of the output except the reserved Contents
        // placeholder.
        byte[] encodedSig = genPKCS7Signature( sap.getRangeStream(), privateKey, chain);
        
        // Encoded signatures longer than contentEst + 2 bytes are rejected with this message.
        if (contentEst + 2 < encodedSig.length)
            throw new Exception("El sello de tiempo no es v\u00e1lido. El tama\u00f1o " + 
            	contentEst + " es demasiado peque\u00f1o para el actual "  + encodedSig.length );
        
    	// Zero padding to exactly contentEst bytes makes the hex string 30000 characters, which
    	// fills the 30002-character placeholder together with its brackets.
    	byte[] paddedSig = new byte[contentEst];
 
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
 
        PdfDictionary contentDic = new PdfDictionary();
        contentDic.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        // Writes Contents into the placeholder and finishes the stamper started in sign.
        sap.close(contentDic);
    }
    
    /**
     * Generate PKCS7 signature including timestamp
     * @param data
     * @param pk
     * @param chain
     * @return
     * @throws Exception
     */
    private  byte[] genPKCS7Signature(InputStream data, PrivateKey pk, java.security.cert.Certificate[] chain) throws Exception {
        // 4096 is the size estimate passed to the client for the timestamp token; the token is
        // requested over a SHA-256 hash.
        TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(getTspServer(), getTspUser(), getTspPass(), 4096, "SHA-256");
        // SHA256 signer with no CRLs and no RSA data.
        PdfPKCS7 sgn = new PdfPKCS7(pk, chain, null, "SHA256", null, false);
        
        // With OCSP, the document is hashed first, because the authenticated attributes must
        // contain both the digest and the OCSP response.
        if ( incorporeOCSPValidation() ) {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            // calculate the digest
            byte buf[] = new byte[8192];
            int n;
            // Reads the range stream in 8 KB blocks until read returns a non-positive count.
            while ((n = data.read(buf)) > 0) {
                messageDigest.update(buf, 0, n);
            }
            byte hash[] = messageDigest.digest();
            Calendar cal = Calendar.getInstance();
            byte[] ocsp = null;
            // OCSP needs the issuer at chain[1], so a one-certificate chain or a signer without an
            // OCSP URL gets no response.
            if (chain.length >= 2) {
                String url = PdfPKCS7.getOCSPURL((X509Certificate) chain[0]);
                if (url != null && url.length() > 0) {
                    ocsp = new OcspClientBouncyCastle().getEncoded((X509Certificate) chain[0], (X509Certificate) chain[1], url);
                }
            }
            // The signature covers these authenticated attribute bytes rather than the document
            // bytes.
            byte sh[] = sgn.getAuthenticatedAttributeBytes(hash, cal, ocsp);
            sgn.update(sh, 0, sh.length);
            // The same hash, calendar and OCSP bytes are passed again so the encoded attributes
            // match the ones that were signed.
            return sgn.getEncodedPKCS7(hash, cal, tsaClient, ocsp);
        }
        // Without OCSP the document bytes are fed straight into the signer, and getEncodedPKCS7 is
        // given no hash, so no authenticated attributes are built.
        byte[] buff = new byte[2048];
        int len = 0;
        while ((len = data.read(buff)) > 0) {
            sgn.update(buff, 0, len);
        }
        return sgn.getEncodedPKCS7(null, null, tsaClient, null);
    }  

    
    private void setVisible(PdfReader reader, PdfSignatureAppearance sap, X509Certificate cert) throws BadElementException, MalformedURLException, IOException, DocumentException{

        // A string watermark takes precedence over byte content; with neither set, the box has
        // text only.
        if (getSignatureWatermark() != null) {
            Image image = Image.getInstance(getSignatureWatermark());
            image.setAlignment(Image.RIGHT);
            sap.setImage(image);
            sap.setImageScale(getImageScale(image));
        } else if (getSignatureWatermarkContent() != null) {
            System.out.println("AdvancePDFSigner, metemos la marca de agua a traves de su contenido");
        	try {
        		System.out.println("WatermarkContent: " + getSignatureWatermarkContent());
        		byte[] watermarkContent = getSignatureWatermarkContent();
            	
        		Image image = Image.getInstance(watermarkContent);
            	image.setAlignment(Image.RIGHT);
            	sap.setImage(image);
            	sap.setImageScale(getImageScale(image));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }

        //Let's check the number of signatures
        int numSignatures = getNumSignatures(reader);
        
        // The first signer gets the box with CSV, legal text and QR; later signers get a compact
        // rotated text box.
        if( numSignatures == 0 ){
        
        	addSignatureInfoWithCSV(reader, sap, cert);
        
        }else{
        
        	addSignatureInfo(reader, sap, cert, numSignatures);
        	
        }
    }

    
    /**
     * Shrinks the image to fit the box while keeping its aspect ratio; images that already fit
     * keep scale 1.
     */
    private float getImageScale(Image image) throws IOException {
        float result = 1;
        // Uses the posX/posY fields as they stand at call time; setVisible calls this before
        // addSignatureInfo recomputes them.
        int signatureWidth = Math.abs(posX2 - posX1);
        int signatureHeight = Math.abs(posY2 - posY1);

        double signatureRatio = (signatureWidth / (double) signatureHeight);
        if (image.getWidth() > signatureWidth || image.getHeight() > signatureHeight) {
            double imageRatio = image.getWidth() / (double) image.getHeight();
            // Example: a 60x40 box (ratio 1.5) and a 120x60 image (ratio 2); 1.5 < 2, so the width
            // limits and the scale is 60/120 = 0.5.
            if (signatureRatio < imageRatio) {
                result = (float) signatureWidth / image.getWidth();
            } else {
                result = (float) signatureHeight / image.getHeight();
            }
        }
        return result;
    }

    
    
    /**
     * Example with 3 pages: page -1 gives 3, page 10 gives 3, the default -2 gives 1, and 2 stays
     * 2.
     */
    private int getRealPage(PdfReader reader) {
    	int pageToSign = getPage();
        if (LAST_PAGE == getPage()) {
            pageToSign = reader.getNumberOfPages();
        } else if (getPage() > reader.getNumberOfPages()) {
            pageToSign = reader.getNumberOfPages();
        } else if (getPage() < 0) {
            pageToSign = 1;
        }
        return pageToSign;
    }
        
    
    private void addSignatureInfo( PdfReader reader, PdfSignatureAppearance sap, X509Certificate x509certificate, int numSignatures ) throws DocumentException, IOException, BadElementException{

        CertificateInfoExtractor ci = new CertificateInfoExtractor(x509certificate);

        /**
         * Signature box location and size
         *
         */  
		//Ubicación y tamaño del recuadro de la Firma
		posX1 = numSignatures % 2 * 35 + 9; // left (x1,y1) coordinates and size
		// Example: numSignatures 1 gives x 44 to 74 and y 610 to 380; numSignatures 2 gives x 9 to
		// 39 and y 845 to 615, since 610 - 1 * -235 = 845.
		posY1 = 610 - numSignatures / 2 * -235;
		posX2 = posX1 + 30;  // right (x2,y2) coordinates and size 
		posY2 = posY1 - 230;
		
        Rectangle rect = new Rectangle(posX1, posY1, posX2, posY2); // BOX
        
        sap.setVisibleSignature(rect, getRealPage(reader), null);
        
        // Layer 2 is the text layer of the signature appearance; all drawing goes through a
        // template placed on it.
        PdfTemplate layer = sap.getLayer(2);
        
        //Llenado de datos
        PdfTemplate template = layer.createTemplate(layer.getHeight() + 100, layer.getWidth());
        // The template is created with width and height swapped relative to the layer, so it fits
        // the box after the 90-degree turn below.
        ColumnText ct = new ColumnText(template);
        ct.setSimpleColumn(template.getBoundingBox());
        ct.setLeading(0.3f);
        // Helvetica with CP1252 encoding, not embedded.
        BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
        Font myFont = new Font(bf, 7, Font.NORMAL, BaseColor.BLACK);
        
        Chunk textAsChunk2 = new Chunk(getSignerInfo(ci), myFont);
        Paragraph info2 = new Paragraph(8);
        info2.add(textAsChunk2);
        ct.addElement(info2);            
        
        //Rotamos el template
        layer.addTemplate(template, 0, 1, -1, 0, 30, 0);
        
    	
        // The matrix 0,1,-1,0,30,0 above maps (x,y) to (30 - y, x): a quarter turn
        // counterclockwise, shifted right by the 30-point box width. The text is then laid out
        // into the template.
        ct.go();

	}

    
    private void addSignatureInfoWithCSV( PdfReader reader, PdfSignatureAppearance sap, X509Certificate x509certificate ) throws DocumentException, IOException, BadElementException{

        CertificateInfoExtractor ci = new CertificateInfoExtractor(x509certificate);

        /**
         * Signature Text box
         */   
        Rectangle rect = new Rectangle(9, 363, 77, 31); // left (x1,y1) coordinates and size
        
        // Rectangle (9,363,77,31) gives a box 68 points wide and 332 high.
        sap.setVisibleSignature(rect, getRealPage(reader ), null);

        PdfTemplate layer = sap.getLayer(2);
        
        //Llenado de datos
        PdfTemplate template = layer.createTemplate(layer.getHeight()-75, layer.getWidth());
        // The template is 332 - 75 = 257 wide and 68 high, which becomes a 68-wide strip once
        // rotated.
        ColumnText ct = new ColumnText(template);
        ct.setSimpleColumn(template.getBoundingBox());
        BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
        Font myFont = new Font(bf, 7, Font.NORMAL, BaseColor.BLACK);
        

        Chunk textAsChunk2 = new Chunk(getSignerInfo(ci), myFont);
        Paragraph info = new Paragraph(8);
        info.add(textAsChunk2);
        ct.addElement(info);            
        
    	float leading = 6f;

        Paragraph info2 = new Paragraph();
        info2.setLeading(leading);
        // The advice in bold 5pt and the legal text in regular 5pt share this paragraph, 5 points
        // below the signer line.
        info2.setSpacingBefore(5);

        
        myFont = new Font(bf, 5, Font.BOLD, BaseColor.BLACK);
        Chunk chunk3 = new Chunk(getAdvice(), myFont);

        info2.add(chunk3);

        myFont = new Font(bf, 5, Font.NORMAL, BaseColor.BLACK);
        Chunk chunk2 = new Chunk(getLegalText(), myFont);
        
        info2.add(chunk2);
        ct.addElement(info2);            


        Paragraph info3 = new Paragraph();
        
        info3.setSpacingBefore(-5);

        
        myFont = new Font(bf, 7, Font.NORMAL, BaseColor.BLACK);
        Chunk chunk4 = new Chunk("CSV: " + getCsv(), myFont);

        info3.add(chunk4);

        ct.addElement(info3);            
        
        //Rotamos el template
        layer.addTemplate(template, 0, 1, -1, 0, 75, 75);
        // The matrix 0,1,-1,0,75,75 above maps (x,y) to (75 - y, x + 75); the QR is added
        // unrotated to the same layer.
        layer.addImage(getQrCode());
        ct.go();

	}
    
    

    private String getCsv() {
    	
    	return csv;
    	
	}

	/**
	 * The printed time is the moment the box is drawn, to the minute, not the sap sign date.
	 */
	private static String getSignerInfo(CertificateInfoExtractor ci) {
		
		StringBuilder buf = new StringBuilder();

		buf.append("Firmado por: ").append(ci.getCertName().toUpperCase()).append("\n");
		buf.append("NIF: ").append(ci.getNIF()).append("\t  ");
		buf.append("Fecha y hora: "+new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
		
		return buf.toString();
		
	}

	private Image getQrCode() throws BadElementException {
		
		// The QR encodes csvURL, the viewer path and the CSV code, so both fields should be set
		// before a first signature.
		BarcodeQRCode qrcode= new BarcodeQRCode(getCsvURL()+"/ViewDocumentByCSV.html?csv="+getCsv(),1,1,null);
        	
    	Image image = qrcode.getImage();
        	
    	// Places the QR at the layer's lower-left corner, then scales it to 160 percent.
    	image.setAbsolutePosition(-2, -2);

		image.scalePercent(160 ); //Tamaño del QR

        return image;
        
		
	}

	public String getCsvURL() {
		return csvURL;
	}

	public void setCsvURL(String csvURL) {
		this.csvURL = csvURL;
	}

	private String getAdvice() {
		
		return "Documento firmado electr\u00f3nicamente. ";
		
	}
	
	/**
	 * The legal text ends with the base URL, where the CSV printed below it can be checked.
	 */
	private String getLegalText() {
		
		//Bloque Legal
		final String legalText = "El original de este documento ha sido firmado electr\u00f3nicamente conforme al Reglamento (UE) N\u00ba 910/2014 sobre identificaci\u00f3n electr\u00f3nica y servicios de confianza. Su autenticidad se puede comprobar mediante el siguiente C\u00f3digo Seguro de Verificaci\u00f3n en la direcci\u00f3n "+getCsvURL();
		return legalText;
		
	}

	public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getSignatureText() {
        return signatureText;
    }

    public void setSignatureText(String signatureText) {
        this.signatureText = signatureText;
    }

    public String getSignatureWatermark() {
        return signatureWatermark;
    }

    public void setSignatureWatermark(String signatureWatermark) {
        this.signatureWatermark = signatureWatermark;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMultiple() {
        return isMultiple;
    }

    public void setMultiple(boolean isMultiple) {
        this.isMultiple = isMultiple;
    }

    /**
     * Returns the raw requested page; only getRealPage resolves it against the document.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
    
    public int getPosX1() {
        return posX1;
    }

    public void setPosX1(int posX1) {
        this.posX1 = posX1;
    }

    public int getPosY1() {
        return posY1;
    }

    public void setPosY1(int posY1) {
        this.posY1 = posY1;
    }

    public int getPosX2() {
        return posX2;
    }

    public void setPosX2(int posX2) {
        this.posX2 = posX2;
    }

    public int getPosY2() {
        return posY2;
    }

    public void setPosY2(int posY2) {
        this.posY2 = posY2;
    }

    public String getTspServer() {
        return tspServer;
    }

    public void setTspServer(String tspServer) {
        this.tspServer = tspServer;
    }

    /**
     * Read by the private sign to choose between iText's own signing and the external TSA path.
     */
    public boolean incorporeTimestamp() {
        return incorporeTimestamp;
    }

    public void setIncorporeTimestamp(boolean incorporeTimestamp) {
        this.incorporeTimestamp = incorporeTimestamp;
    }
    public boolean incorporeOCSPValidation() {
        return incorporeOCSPValidation;
    }

    public void setIncorporeOCSPValidation(boolean incorporeOCSPValidation) {
        this.incorporeOCSPValidation = incorporeOCSPValidation;
    }

    public String getTspUser() {
        return tspUser;
    }

    public void setTspUser(String tspUser) {
        this.tspUser = tspUser;
    }

    public String getTspPass() {
        return tspPass;
    }

    public void setTspPass(String tspPass) {
        this.tspPass = tspPass;
    }

	public boolean isCertifiedNoChanges() {
		return certifiedNoChanges;
	}

	public void setCertifiedNoChanges(boolean certifiedNoChanges) {
		this.certifiedNoChanges = certifiedNoChanges;
	}

	public byte[] getSignatureWatermarkContent() {
		return signatureWatermarkContent;
	}

	public void setSignatureWatermarkContent(byte[] signatureWatermarkContent) {
		this.signatureWatermarkContent = signatureWatermarkContent;
	}

	/**
	 * Gets the number of signatures on the PDF Document
	 * @param reader The PDF reader for the pdf
	 * @return Number of signatures on the form
	 */
	public static int getNumSignatures(PdfReader reader) {
		
		// Signature names come from the AcroForm fields of the input document.
		AcroFields af = reader.getAcroFields();
		
		@SuppressWarnings("unchecked")
		List<String> names = af.getSignatureNames();
		
		// A null list is counted as zero signatures, so that document gets the CSV box.
		if (names != null) {
			return names.size();
		} else {		
			return 0;
		}
		
	}

}
