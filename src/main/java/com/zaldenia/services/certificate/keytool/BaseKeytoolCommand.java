/*
 * Holds one keytool command line and splits it into argument tokens for process execution. When no
 * line has been set, the getters call the subclass's commitCommandLine to build it, so the line is
 * built once and later setter changes do not reach it.
 */
package com.zaldenia.services.certificate.keytool;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseKeytoolCommand implements KeytoolCommand {
	
	private String commandLine = null;
	
	private List<String> commandTokens = new ArrayList<>();
	
	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}
	
	/**
	 * Returns null if commitCommandLine leaves no line. The same list instance is cleared and
	 * refilled on each call, so a list returned earlier changes too.
	 */
	public List<String> getCommandTokens() {
		if(commandLine == null) {
			commitCommandLine();
		}
		if(commandLine == null) {
			return null;
		}
		// Separa por espacios fuera de comillas y elimina las comillas que rodean cada token
		String[] tokens = commandLine.split("\"?( |$)(?=(([^\"]*\"){2})*[^\"]*$)\"?");
		commandTokens.clear();
		for(String token : tokens) {
			commandTokens.add(token);
		}
		return commandTokens;
	}
	public String getCommandLine() {
		if(commandLine == null) {
			commitCommandLine();
		}
		return commandLine;
	}

	
}
