package com.zaldenia.services.certificate.keytool;

import java.util.ArrayList;
import java.util.List;

public class KeytoolBatch {

	private List<KeytoolCommand> commands = new ArrayList<>();
	
	/**
	 * Agregar un comando al batch keytool.
	 * @param command Comando.
	 */
	public void add(KeytoolCommand command) {
		commands.add(command);
	}
	
	/**
	 * Obtener los comandos almacenados.
	 * 
	 * @return Comandos.
	 */
	public List<KeytoolCommand> getCommands() {
		// Returns the live list, so caller changes alter the batch. Insertion order is execution
		// order.
		return commands;
	}
}
