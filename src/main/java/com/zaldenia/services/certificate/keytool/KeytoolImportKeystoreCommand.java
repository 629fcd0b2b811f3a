/*
 * Describes a keytool -importkeystore run that copies entries from a source keystore to a
 * destination. The source type defaults to pkcs12 and the destination type to JKS.
 * commitCommandLine joins the fields into one line and wraps the two keystore paths in quotes,
 * which the base class's tokenizer removes, so a path with spaces stays one argument. Set every
 * field before the first getCommandTokens or getCommandLine call, because the line is built only
 * once.
 */
package com.zaldenia.services.certificate.keytool;

public class KeytoolImportKeystoreCommand extends BaseKeytoolCommand implements KeytoolCommand {

	private String srcKeystore;
	private String srcStoreType = "pkcs12";
	private String destKeystore;
	private String destStoreType = "JKS";
	private String srcStorePass;
	private String destStorePass;
	private String destKeyPass;
	
	@Override
	public void commitCommandLine() {
		// A field left unset appears as the word null. The passwords are not quoted, so a password
		// containing a space splits into separate tokens.
		setCommandLine(
			  "-importkeystore "
			+ "-srckeystore \"" + srcKeystore + "\" "
			+ "-srcstoretype " + srcStoreType + " "
			+ "-deststoretype " + destStoreType + " "
			+ "-destkeystore \"" + destKeystore + "\" "
			+ "-srcstorepass " + srcStorePass + " "
			+ "-deststorepass " + destStorePass + " "
			+ "-destkeypass " + destKeyPass
		);
	}

	public String getSrcKeystore() {
		return srcKeystore;
	}
	public void setSrcKeystore(String srcKeystore) {
		this.srcKeystore = srcKeystore;
	}

	public String getSrcStoreType() {
		return srcStoreType;
	}
	public void setSrcStoreType(String srcStoreType) {
		this.srcStoreType = srcStoreType;
	}

	public String getDestKeystore() {
		return destKeystore;
	}
	public void setDestKeystore(String destKeystore) {
		this.destKeystore = destKeystore;
	}

	public String getDestStoreType() {
		return destStoreType;
	}
	public void setDestStoreType(String destStoreType) {
		this.destStoreType = destStoreType;
	}

	public String getSrcStorePass() {
		return srcStorePass;
	}
	public void setSrcStorePass(String srcStorePass) {
		this.srcStorePass = srcStorePass;
	}

	public String getDestStorePass() {
		return destStorePass;
	}
	public void setDestStorePass(String destStorePass) {
		this.destStorePass = destStorePass;
	}
	
	public String getDestKeyPass() {
		return destKeyPass;
	}
	public void setDestKeyPass(String destKeyPass) {
		this.destKeyPass = destKeyPass;
	}
}
