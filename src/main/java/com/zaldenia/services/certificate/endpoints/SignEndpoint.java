/*
 * Handles /sign requests. Each text message holds a JSON DocumentsToSign, optionally after a
 * "key=" prefix. The handler downloads the referenced file, signs it, uploads it and replies "OK"
 * or an error text. A single DefaultRemoteFile carries the bytes through these steps, and its
 * content is replaced at each step: the downloaded bytes, then the signed bytes (or a new zip of
 * the signed documents), then the upload. A "pdf" request signs one document. Any other type is
 * treated as a zip whose entries are each signed and then zipped again under their ids.
 */
package com.zaldenia.services.certificate.endpoints;

import com.zaldenia.services.certificate.document.DefaultRemoteFile;
import com.zaldenia.services.certificate.document.Document;
import com.zaldenia.services.certificate.document.DocumentsToSign;
import com.zaldenia.services.certificate.document.RemoteFile;
import com.zaldenia.services.certificate.document.RemoteFileManager;
import com.zaldenia.services.certificate.fransfer.Job;
import com.zaldenia.services.certificate.signer.Signer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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

@ServerEndpoint(value = "/sign")
public class SignEndpoint {
	private static final Logger logger = LoggerFactory.getLogger(SignEndpoint.class);
	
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
    	logger.error("", t);
    }
    
    @OnMessage
    public void sign(Session session, String message) throws Exception {
    	logger.info("message=" + message);
    	String errorMessage = "";
    	// When '=' appears after index 0, everything up to and including the first '=' is dropped,
    	// so "dts={...}" becomes "{...}".
    	int i = message.indexOf("=");
    	if (i > 0) {
    		message = message.substring(i+1);
    	}
    	Gson gson = new Gson();
    	DocumentsToSign dts = null;
    	
    	try {
    		dts = gson.fromJson(message, DocumentsToSign.class);	
    	} catch (IllegalStateException | JsonSyntaxException e) {
    		logger.error("Error parsing json string: " + message, e);
    		sendResult(session, "Error parsing json string: " + message);
    		// The client is told the parse failed first, and then the wrapped exception is thrown
    		// so onError also logs it.
    		throw new Exception(e);
		}
    	logger.info("Parsed dts is:\n>>>\n" + dts.toString() + "\n<<<\n");
    	boolean hasError = false;
    	// This is built outside the try below, so its exception for a zip request without ids
    	// propagates without any result message being sent.
    	RemoteFile file = new DefaultRemoteFile(dts);
    	
		try {
			// Each step runs only while hasError is false. A step that returns false stops the
			// later steps and leads to the generic error reply.
			hasError = !download(file);
			if (!hasError)
			{
				// Only the exact type "pdf" is signed as a single file. A null type, or any other
				// value, goes the zip route.
				if (dts.type != null && dts.type.equals("pdf")) {
			    	logger.info("Signing single pdf file");
					if (dts.visible) {
				    	logger.info("Sign aspect will be custom");
						hasError = !signSingleFile(dts.certId, file, true);
					} else {
				    	logger.info("Sign aspect will be zaldenia");
						hasError = !signSingleFile(dts.certId, file);
					}						
				} else {
					if (dts.visible) {
				    	logger.info("Signing zipped pack of files with custom aspect");
						hasError = !signFile(dts, file, true);
					} else {
				    	logger.info("Signing zipped pack of files");
						hasError = !signFile(dts, file);
					}						
				}
			}
			if (!hasError)
			{
				hasError = !upload(file);
			}
		} catch (Exception e) {
			logger.error("", e);
			errorMessage = e.getMessage();
			sendResult(session, errorMessage);
			throw new Exception(e);
		}
		
		if (!hasError) {
			sendResult(session, "OK");
	    	logger.info("Signing sucsess");
		} else 
		{
			// This reply is sent when download or upload ends with an aborted job. The signing
			// methods return true or throw.
			sendResult(session, "Ha ocurrido un error");
	    	logger.error("Ha ocurrido un error");
		}
    }
    
    private void sendResult(Session session, String message) throws Exception {
    	session.getBasicRemote().sendText(message);
    }


	/**
	 * Wraps the downloaded bytes in a Document and signs it. It then replaces the RemoteFile
	 * content with the signed bytes, so the later upload sends the signed PDF. Failures come only
	 * as exceptions.
	 */
	private boolean signSingleFile(String certId, RemoteFile remoteFile) throws Exception {
    	logger.info("Signing document from " + remoteFile.getDownloadUrl());
		Document document = new Document(remoteFile);
		document.setContent(remoteFile.getContent());
		signDocument(certId, document);
		remoteFile.setContent(document.getSignedContent());
		return true;
	}
	
	private boolean signSingleFile(String certId, RemoteFile remoteFile, boolean visible) throws Exception {
		if (!visible) {
			return signSingleFile(certId, remoteFile);
		}
		
    	logger.info("Signing document from " + remoteFile.getDownloadUrl());
		Document document = new Document(remoteFile);
		document.setContent(remoteFile.getContent());
		// Unlike the non-visible variant, this one attaches the Document to the RemoteFile before
		// signing.
		remoteFile.setDocument(document);
		signDocument(certId, document, visible);
		remoteFile.setContent(document.getSignedContent());
		return true;
	}
    
	private boolean signFile(DocumentsToSign dts, RemoteFile file) throws Exception {
		return signFile(dts, file,  false);
	}

	/**
	 * Unzips the downloaded content and gives each document the csv whose publicId equals its
	 * docId, or null when no Doc matches. Each document is signed, and the results are zipped back
	 * into the RemoteFile content. The non-visible path signs with the request, which also applies
	 * qrUrl. The visible path passes only certId.
	 */
	private boolean signFile(DocumentsToSign dts, RemoteFile file, boolean visible) throws Exception {
    	logger.info("Signing documents from " + file.getDownloadUrl());
    	List<Document> documents = uncompress(file);
    	if (documents == null) {
    		throw new Exception("Error unzipping file " + file.getDownloadUrl());
    	}
    	Map<String, String> csvs = new HashMap<String, String>();
    	if (dts.docs != null) {
    		for (DocumentsToSign.Doc doc : dts.docs) {
    			csvs.put(doc.publicId, doc.csv);
    		}
    	}
    	for (Document document : documents) {
			// The key is the entry name without ".pdf". For example, entry "A12.pdf" looks up
			// "A12".
			document.setCsv(csvs.get(document.getDocId()));
			if (!visible) {
				signDocument(dts, document);
			} else {
				signDocument(dts.certId, document, visible);
			}
		}
    	compress(file, documents);
		return true;
	}
	

	private boolean download(RemoteFile file) throws Exception {
    	logger.info("Downloading document " + file.getDownloadUrl());
        RemoteFileManager documentManager = new RemoteFileManager();
        Job jobSave = documentManager.save(file, true);
        // Any final job state other than aborted counts as success.
        return (jobSave.getJobState() != Job.JobState.aborted);
	}

	private boolean upload(RemoteFile file) throws Exception {
    	logger.info("Uploading document");
    	RemoteFileManager documentManager = new RemoteFileManager();
        Job jobLoad = documentManager.load(file, true);
        return (jobLoad.getJobState() != Job.JobState.aborted);
	}
	
	private static final int  BUFFER_SIZE = 8192; 
	/**
	 * Builds a new zip in memory with one entry per document, in list order. Each entry is named
	 * docId plus ".pdf", so "A12" becomes "A12.pdf" again. It then stores the bytes as the
	 * RemoteFile content.
	 */
	private void compress(RemoteFile remoteFile, List<Document> documents) throws Exception {
    	logger.info("Zipping file " + remoteFile.getDownloadUrl());
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	BufferedOutputStream bos = new BufferedOutputStream(baos);
    	ZipOutputStream zos = new ZipOutputStream(bos);
    	for (Document document : documents) {
    		ZipEntry zipEntry = new ZipEntry(document.getDocId() + ".pdf");
    		zos.putNextEntry(zipEntry);
    		byte[] sc = document.getSignedContent();
    		zos.write(sc, 0, sc.length);
    		zos.closeEntry();
    	}
    	// Closing the zip stream writes the central directory and flushes the buffered stream into
    	// baos. Reading baos before this would give an incomplete archive.
    	zos.close();
    	remoteFile.setContent(baos.toByteArray());
    	// A copy of the zip is also written to "signed.zip" in the working directory, replacing
    	// that file on each request.
    	File file = new File("signed.zip");
    	logger.info(file.getAbsolutePath());
    	FileOutputStream fos = new FileOutputStream(file);
    	fos.write(baos.toByteArray());
    	fos.close();
	}

	/**
	 * Reads every file entry of the downloaded zip into its own in-memory Document, named after
	 * the entry, and derives each docId from that name.
	 */
	private List<Document> uncompress(RemoteFile remoteFile) throws Exception {
    	logger.info("Unzipping file " + remoteFile.getDownloadUrl());
    	List<Document> documents = new ArrayList<Document>();
    	try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(remoteFile.getContent()))) {
			    byte[] data = new byte[BUFFER_SIZE];
			    ZipEntry zipEntry;
			    while ((zipEntry = zis.getNextEntry()) != null) {
			    	// Directory entries carry no document and are skipped.
			    	if (zipEntry.isDirectory()) continue;
			    	Document document = new Document(remoteFile);
			    	document.setName(zipEntry.getName());
			    	logger.info("Unzipped document " + document.getName() + " from " + remoteFile.getFileName());
			    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    	int count = -1;
			    	// Copies the current entry in chunks of BUFFER_SIZE bytes until read returns
			    	// -1 at the end of the entry.
			    	while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
			    		baos.write(data, 0 , count);
			    	}
			    	baos.flush();
			    	document.setContent(baos.toByteArray());
			    	String docId = document.getName();
			    	// The ".pdf" suffix is removed only in lowercase, and any folder path is kept.
			    	// For example, "dir/A.pdf" gives "dir/A", while "B.PDF" stays "B.PDF".
			    	if (docId.endsWith(".pdf"))
			    	{
			    		docId = docId.substring(0, docId.length() - 4);
			    	}
			    	document.setDocId(docId);
			    	documents.add(document);
			    }
		} catch (Exception e) {
			String errorMessage = "(" + remoteFile.getFileName() + ")";
    		logger.error(errorMessage, e);
    		throw new Exception(e);
		}
    	
    	// An archive with no file entries is treated as an error rather than signing nothing.
    	if (documents == null || documents.size() == 0) {
    		throw new Exception("Empty downloaded zip file " + remoteFile.getDownloadUrl() + "(" + remoteFile.getFileName() + ")");
    	}
		return documents;
	}
    
    /**
     * Logs only when the RemoteFile has a docId, which holds for pdf requests only. This variant
     * also passes the request's qrUrl to the Signer before signing.
     */
    private void signDocument(DocumentsToSign dts, Document document) throws Exception {
    	if (document != null && document.getRemoteFile().getDocId() != null) {
			logger.info("Signing document " + document.getRemoteFile().getDocId() + " with certificate id " + dts.certId);
    	}
		Signer signer = new Signer();
		signer.setQrUrl(dts.qrUrl);
		signer.sign(dts.certId, document);
    };
    
    private void signDocument(String certId, Document document) throws Exception {
    	if (document != null && document.getRemoteFile().getDocId() != null) {
			logger.info("Signing document " + document.getRemoteFile().getDocId() + " with certificate id " + certId);
    	}
		Signer signer = new Signer();
		signer.sign(certId, document);
    };
    
    /**
     * A false visible flag falls back to the plain variant. A true flag calls the Signer's visible
     * signing.
     */
    private void signDocument(String certId, Document document, boolean visible) throws Exception {
    	if (!visible) {
    		signDocument(certId,  document);
    		return;
    	}
    	
    	if (document != null && document.getRemoteFile().getDocId() != null) {
			logger.info("Signing document " + document.getRemoteFile().getDocId() + " with certificate id " + certId);
    	}
		Signer signer = new Signer();
		signer.sign(certId, document, visible);
    };
}
