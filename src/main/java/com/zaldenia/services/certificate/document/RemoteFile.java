/*
 * Contract for a file that is fetched from a remote server and sent back to it. It exposes the
 * file's URLs, name, local path, byte content, type, document id and the Document built from it.
 */
package com.zaldenia.services.certificate.document;

import java.net.URL;

public interface RemoteFile {
	  public String getFileName();
	  public void setFileName(String name);
	  public String getRemotePath();
	  public URL getDownloadUrl();
	  public URL getUploadUrl();
	  public String getLocalPath();
	  public void setLocalPath(String localPath);
	  public byte[] getContent();
	  public void setContent(byte[] content);
	  public String getType();
	  public Object getDocId();
	  public void setDocument(Document document);
	  public Document getDocument();
}
