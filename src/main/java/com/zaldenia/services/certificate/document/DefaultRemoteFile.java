/*
 * Builds the download and upload URLs for one signing request from a parsed DocumentsToSign, and
 * holds the file's name, local path, bytes and attached Document as the transfer and signing steps
 * pass it along. A request of type "pdf" uses its single docId. Any other type joins ids with
 * commas, taken from docIds when that list is non-empty and otherwise from the publicId of each
 * entry in docs. Both URLs get the same sessionId and doc query parameters.
 */
package com.zaldenia.services.certificate.document;

import java.net.URL;

public class DefaultRemoteFile implements RemoteFile {
	
    private String fileName;
    private URL downloadUrl;
    private URL uploadUrl;
    private String localPath;
    
    private byte[] content;
    private String docIds = "";
    private String docId;
    private String type = "zip";
    private Document document;

    /**
     * With a null dts nothing is set, so both URLs stay null and type stays "zip". Only the pdf
     * branch assigns docId.
     */
    public DefaultRemoteFile(DocumentsToSign dts) throws Exception {
    	if (dts != null) {
    		if (dts.type != null && dts.type.equals("pdf"))
    		{
    			type = "pdf";
        		docId = dts.docId;
        		downloadUrl = new URL(normalizeUrl(dts.downloadUrl,"sessionId=" + dts.sessionId + "&doc=" + docId));
        		uploadUrl = new URL(normalizeUrl(dts.uploadUrl, "sessionId=" + dts.sessionId + "&doc=" + docId));
    		} else
    		{
    			if (dts.docIds.size() > 0) {
    				for (String docId : dts.docIds) {
    					docIds += docId + ",";
    				}
    			} else if (dts.docs != null && dts.docs.size() > 0) {
    				for (DocumentsToSign.Doc doc : dts.docs) {
    					docIds += doc.publicId + ",";
    				}
    			}
    			
        		// Neither list gave an id, so no URL can be built.
        		if (docIds.length() == 0) {
        			throw new Exception("No docIds nor docs field in DTS");
        		} 
        		docIds = docIds.substring(0, docIds.length()-1);
                downloadUrl = new URL(normalizeUrl(dts.downloadUrl,"sessionId=" + dts.sessionId + "&doc=" + docIds));
                uploadUrl = new URL(normalizeUrl(dts.uploadUrl, "sessionId=" + dts.sessionId + "&doc=" + docIds));
    		}
    	}
    }

	private String normalizeUrl(String url, String additionalParams) {
		String resultUrl = "";
		if (url.indexOf("?") > -1)
		{
			resultUrl = url + "&" + additionalParams;
		} else
		{
			resultUrl = url + "?" + additionalParams;
		}
		return resultUrl;
	}
    
	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String name) {
		fileName = name;
	}

	@Override
	public String getRemotePath() {
		// URL.getFile returns the path together with the query string, so the result includes the
		// sessionId and doc parameters.
		return downloadUrl.getFile();
	}

	@Override
	public URL getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public URL getUploadUrl() {
		return uploadUrl;
	}
	
	@Override
	public String getLocalPath() {
		return localPath;
	}

	@Override
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public byte[] getContent() {
		return content;
	}

	@Override
	public void setContent(byte[] content) {
		this.content = content;
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * Non-null only for pdf requests, because the zip branch never assigns docId.
	 */
	@Override
	public Object getDocId() {
		return docId;
	}

	@Override
	public void setDocument(Document document) {
		this.document = document;
		
	}

	@Override
	public Document getDocument() {
		return document;
	}
}
