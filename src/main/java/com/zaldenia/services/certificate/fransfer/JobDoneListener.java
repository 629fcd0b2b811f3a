package com.zaldenia.services.certificate.fransfer;

import com.zaldenia.services.certificate.document.RemoteFile;

/**
 * Indica cuando se ha terminado de realizar un trabajo.
 * 
 *
 */
public class JobDoneListener {
	
	/**
	 * Ejecutar al termino del trabajo proporcionando como parámetro el documento.
	 * @param document Documento.
	 * @throws Exception Se produjo un error.
	 */
	public void onDone(RemoteFile document) throws Exception {
		
	}
}
