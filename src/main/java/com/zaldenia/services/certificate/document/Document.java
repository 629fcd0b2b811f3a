/*
 * Holds one document through signing: the RemoteFile it was built from, which is set only in the
 * constructor, its name and id, the original bytes, the signed bytes, the csv string and the
 * certificate used. Every other field starts null until its setter is called.
 */
package com.zaldenia.services.certificate.document;

import com.zaldenia.ng.certificate.Certificate;

/**
 * Documento a firmar: su contenido, el contenido firmado y los datos de la firma.
 */
public class Document {

	private RemoteFile remoteFile;
	private String name;
	private String docId;
	/**
	 * The setters and getters for content and signedContent store and return the array reference
	 * itself, so a caller that changes the array afterwards also changes what this document holds.
	 */
	private byte[] content;
	private byte[] signedContent;
	private String csv;
	private Certificate certificate;

	public Document(RemoteFile remoteFile) {
		this.remoteFile = remoteFile;
	}

	public RemoteFile getRemoteFile() {
		return remoteFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getSignedContent() {
		return signedContent;
	}

	public void setSignedContent(byte[] signedContent) {
		this.signedContent = signedContent;
	}

	public String getCsv() {
		return csv;
	}

	public void setCsv(String csv) {
		this.csv = csv;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}
}
