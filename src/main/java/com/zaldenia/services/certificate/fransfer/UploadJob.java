/*
 * Sends a RemoteFile's content to its upload URL as a multipart/form-data POST, then accepts the
 * upload only if the server's text reply carries result code zero. The body is written in a fixed
 * order: one form field for each query parameter, an Issuer field, the file part, and the closing
 * boundary. Any exception, including a rejected reply, propagates out of execute, so Job.run marks
 * the job aborted.
 */
package com.zaldenia.services.certificate.fransfer;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.services.certificate.document.RemoteFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadJob extends Job {
	private final static Logger logger = LoggerFactory
			.getLogger(UploadJob.class);
	
	private RemoteFile remoteFile = null;

	public UploadJob(RemoteFile remoteFile) {
		super();
		this.remoteFile = remoteFile;
	}

	@Override
	public void execute() throws Exception {
		upload();
	}

	/**
	 * Each part starts with "--*****" followed by CRLF, and the body ends with "--*****--"
	 * followed by CRLF.
	 */
	private static final String BOUNDARY = "*****";
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";
	private static final String REMOTE_FILE_PARAM = "UPLOAD_FILE";
	/**
	 * The reply must start with this prefix followed by an integer; isOK accepts only the value
	 * RESULT_CODE_0.
	 */
	private static final String RETURNED_PARAM = "RESULT=";
	private static final int RESULT_CODE_0 = 0;

	/**
	 * Writes one text part. For example, name "type" and value "pdf" give a "--*****" line, a
	 * Content-Disposition line naming type, an empty line, then "pdf", each ending in CRLF.
	 * writeBytes keeps only the low byte of each char.
	 */
	public void addFormField(DataOutputStream dataOut, String name,
			String value) throws IOException {
		dataOut.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
		dataOut.writeBytes("Content-Disposition: form-data; name=\"" + name
				+ "\"" + LINE_END);
		dataOut.writeBytes(LINE_END);
		dataOut.writeBytes(value + LINE_END);
		dataOut.flush();
	}
	
	private void upload() throws Exception {
		
		logger.info("Uploading file to " + remoteFile.getUploadUrl());
		URL url = remoteFile.getUploadUrl();
		if(remoteFile.getType().equals("pdf")) {
			url = new URIBuilder(url.toURI())
			.addParameter("type", "pdf").build().toURL();
		}
		
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    connection.setUseCaches(false);
	    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		logger.info("Content-Length: " + remoteFile.getContent().length);
	    connection.setRequestProperty("Content-Length",
				String.valueOf(remoteFile.getContent().length));
	    connection.setRequestMethod("POST");
	    connection.setRequestProperty("Connection", "Keep-Alive");
	    
	    if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

			// Adicionar gestor de certificados.
			SSLContext context = SSLContext.getInstance("TLS");
			TrustManager[] tmlist = { new TrustManager() };
			context.init(null, tmlist, null);
			httpsConnection.setSSLSocketFactory(context.getSocketFactory());
		}
	    
	    // Every request property and the socket factory is set before connect, because
	    // HttpURLConnection rejects such changes once it is connected.
	    connection.connect();
	        
	    DataOutputStream dataOut = new DataOutputStream(connection.getOutputStream());
	    	        
	    // Query parameters are sent again as form fields, each split at its first '='. For
	    // example, "type=pdf&id=7" becomes fields type=pdf and id=7. A parameter with no '=' makes
	    // substring throw and ends the upload.
	    String paramString = url.getQuery();
	    if (paramString != null) {
			String[] parameters = paramString.split("&");
			for (String parameter : parameters) {
			    int i = parameter.indexOf("=");
			    String name = parameter.substring(0, i);
			    String value = parameter.substring(i + 1, parameter.length());

			    addFormField(dataOut, name, value);
			}
	    }
	    
	    // Issuer stays empty when there is no document. Otherwise it is "FNMT" if the
	    // certificate's issuer name contains that text anywhere, and "DNIE" in every other case.
	    String issuer = "";
	    if (remoteFile.getDocument() != null) {
			Certificate certificate = remoteFile.getDocument().getCertificate();
			issuer = certificate.getIssuerName();
			if (issuer.contains("FNMT")) {
				issuer = "FNMT";
			} else {
				issuer = "DNIE";
			}

	    }
	    addFormField(dataOut, "Issuer", issuer);
	  
	    // Escribir el nombre del fichero
	    dataOut.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
	    
	    // TODO: Hay que revisar el tipo (.zip / .pdf) del archivo a enviar
	    if (remoteFile.getType().equals("pdf")) {
			// The file name sent depends on the type: signed.pdf for "pdf" and signed.zip for
			// anything else.
			dataOut.writeBytes("Content-Disposition: form-data; name=\""
					+ REMOTE_FILE_PARAM + "\"; filename=\"signed.pdf\"" + LINE_END);
		} else {
			dataOut.writeBytes("Content-Disposition: form-data; name=\""
					+ REMOTE_FILE_PARAM + "\"; filename=\"signed.zip\"" + LINE_END);

		}
	    
	    dataOut.writeBytes("Content-Type: application/pdf"+LINE_END);
		dataOut.writeBytes(LINE_END);
	 
	        
	    // Enviar el archivo:
	    dataOut.write(remoteFile.getContent());
	    // A CRLF ends the file bytes, then the closing delimiter with two trailing hyphens ends
	    // the body.
	    dataOut.writeBytes(LINE_END);
	    dataOut.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
	    
	    // Analizar la respuesta:
	    InputStream is = connection.getInputStream();
	    byte[] contenidoBytes = new byte[1024];
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    int numbytes = 0;
	    while( (numbytes = is.read(contenidoBytes))>0){
	            baos.write( contenidoBytes, 0, numbytes);
	    }
	    is.close();
	    baos.flush();
	    baos.close();
	    
	    /* check if response code is OK or not */
	    byte[] resultReadStream = baos.toByteArray();
	    if(!this.isOK(resultReadStream)) {
	        logger.error("Error uploading file "+remoteFile.getUploadUrl());
	        throw new Exception("Error uploading file "+remoteFile.getUploadUrl());
	    }
	    is.close();
	    
	    // Cerrar la conexión:
	    dataOut.close();
	    connection.disconnect();
	}

	/**
	 * Parses the reply with the platform default charset. The code requires "RESULT=" somewhere in
	 * the reply but reads from character seven of the whole reply, so only a reply that begins
	 * with it can pass. For example, "RESULT=0\n" is accepted, while "RESULT= 3", "RESULT=" and
	 * "RESULT=x" are rejected.
	 */
	private boolean isOK(byte[]  resultReadStream) {
	    
	    String result = new String(resultReadStream);
	    
	    if(result.indexOf(RETURNED_PARAM) < 0) {
	        return false;
	    }
	    String errorCodeStr = result.substring(RETURNED_PARAM.length());
	    if(errorCodeStr.trim().length() <= 0) {
	        return false;            
	    }
	    try {
	        int errCode = Integer.parseInt(errorCodeStr.trim());
	        if(errCode != RESULT_CODE_0) {
	            return false;
	        }
	    } catch (NumberFormatException nex) {
	        return false;
	    }
	    return true;
	}
	
}
