package com.zaldenia.services.certificate.keytool;

import java.util.List;

/**
 * getCommandTokens must leave out the program itself, because Keytool puts the keytool path first.
 */
public interface KeytoolCommand {

	/**
	 * Obtener el comando en tokens individuales.
	 * 
	 * @return Comando para keytool.
	 */
	public List<String> getCommandTokens();
	
	/**
	 * Obtener el comando completo.
	 * 
	 * @return Comando completo.
	 */
	public String getCommandLine();
	
	/**
	 * Construir la línea del comando.
	 * 
	 */
	public void commitCommandLine();
}
