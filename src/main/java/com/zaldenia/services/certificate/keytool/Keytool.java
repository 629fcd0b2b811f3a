/*
 * Runs keytool commands as separate processes. The keytool binary is looked up once, in
 * java.home/bin. A batch runs in order, with each command's tokens placed after the binary path,
 * and stops at the first command that fails. Each run is logged with password values masked, and a
 * nonzero exit code is turned into an exception that carries the process's error output.
 */
package com.zaldenia.services.certificate.keytool;

import com.zaldenia.ng.certificate.misc.OS;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Keytool {
	private final static Logger logger = LoggerFactory
			.getLogger(Keytool.class);

	/**
	 * Resolved once when the class loads. It is null if the file is missing or not executable, and
	 * a null first token makes Runtime.exec throw NullPointerException.
	 */
	private static final String keytool = findKeytool();
	
	public KeytoolBatch createBatch() {
		return new KeytoolBatch();
	}

	private static String findKeytool() {
		String javaHome = System.getProperty("java.home");

		// For example, a java.home of /opt/jre gives /opt/jre/bin/keytool, with ".exe" added on
		// Windows.
		String keytoolFilename = javaHome + "/bin/keytool";
		if (OS.isWindows()) {
			keytoolFilename += ".exe";
		}
		File keytoolFile = new File(keytoolFilename);
		if (!keytoolFile.exists()) {
			return null;
		}
		if (!keytoolFile.canExecute()) {
			return null;
		}
		return keytoolFile.getAbsolutePath();
	}

	/**
	 * Ejecutar un lote de comandos de manera secuencial.
	 * 
	 * @param batch
	 *            Lote.
	 * @throws Exception
	 *             Se produjo un error al ejecutar un comando del lote.
	 */
	public void execute(KeytoolBatch batch) throws Exception {
		for (KeytoolCommand command : batch.getCommands()) {
			List<String> tokens = new ArrayList<>();
			tokens.add(keytool);
			tokens.addAll(command.getCommandTokens());

			try {
				execute(tokens);
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		}
	}

	/**
	 * Ejecutar un comando.
	 * 
	 * @param commandTokens
	 *            Comando.
	 * @throws Exception Se produjo un error al ejecutar el comando.
	 */
	public void execute(List<String> commandTokens) throws Exception {
		List<String> loggedTokens = new ArrayList<>(commandTokens);
		// Masks any token that follows a token ending in "pass". For example, ["-srcstorepass",
		// "s3"] is logged as ["-srcstorepass", "****"]. Only the logged copy is changed, not the
		// command that runs.
		for (int i = 1; i < loggedTokens.size(); i++) {
			if (loggedTokens.get(i - 1).endsWith("pass")) {
				loggedTokens.set(i, "****");
			}
		}
		logger.info(loggedTokens.toString());
		String[] command = commandTokens.toArray(new String[0]);
		Process process = Runtime.getRuntime().exec(command);
		// Blocks until keytool exits. Only a nonzero exit code counts as failure, and stderr is
		// read after exit, with its lines joined by newlines into the exception message.
		int exitCode = process.waitFor();
		if(exitCode != 0) {
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			
			String errorMessage = "";
			String line = null;
			while((line = in.readLine()) != null) {
				errorMessage += line + "\n";
			}
			throw new Exception("Error running process: " + errorMessage);
		}
	}

	/**
	 * Imprimir los comandos de un lote.
	 * 
	 * @param batch
	 *            Lote.
	 */
	public void printCommands(KeytoolBatch batch) {
		for (KeytoolCommand command : batch.getCommands()) {
			String commandLine = command.getCommandLine();
			// Prints to standard output rather than the logger, showing the line as built and the
			// path as null if no keytool was found.
			System.out.println(keytool + " " + commandLine);
		}
	}
}
