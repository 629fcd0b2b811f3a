/*
 * Tests the keytool wrapper against the JDK's own keytool. A PKCS#12 store made by keytool in a
 * folder whose name has spaces is imported into JKS, a failing import must throw, and the command
 * tokens must keep each path and password as one argument. importCommand fills the shared paths
 * and passwords, which each test uses as they are or overrides.
 */
package com.zaldenia.services.certificate.keytool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeytoolTest {

	private static KeytoolImportKeystoreCommand importCommand(Path folder) {
		KeytoolImportKeystoreCommand command = new KeytoolImportKeystoreCommand();
		command.setSrcKeystore(folder.resolve("my store.p12").toString());
		command.setDestKeystore(folder.resolve("my store.jks").toString());
		command.setSrcStorePass("secret");
		command.setDestStorePass("secret2");
		command.setDestKeyPass("secret2");
		return command;
	}

	@Test
	void importsAPkcs12IntoAJksKeystoreInAFolderWithSpaces(@TempDir Path temp) throws Exception {
		// Spaces in both the folder and the file names check that each path reaches keytool as one
		// argument.
		Path folder = Files.createDirectory(temp.resolve("with spaces"));
		// The test runs the keytool of the running JDK; an exit code of 0 means the PKCS#12 source
		// exists before the import, and inheritIO shows keytool's output.
		Process genkey = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", folder.resolve("my store.p12").toString(), "-storetype", "PKCS12", "-storepass", "secret",
				"-alias", "mykey", "-keyalg", "RSA", "-dname", "CN=Test").inheritIO().start();
		assertEquals(0, genkey.waitFor());

		KeytoolBatch batch = new Keytool().createBatch();
		KeytoolImportKeystoreCommand command = importCommand(folder);
		// a $ in a password is the password's own, not read by a shell
		command.setDestStorePass("secret$2");
		command.setDestKeyPass("secret$2");
		batch.add(command);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is captured while the batch runs, because the wrapper logs its command there,
		// and it is restored in finally.
		System.setErr(new PrintStream(log, true));
		try {
			new Keytool().execute(batch);
		} finally {
			System.setErr(err);
		}
		// The logged command masks passwords as ****, and contains("secret") rules out secret,
		// secret2 and secret$2 alike.
		assertTrue(log.toString().contains("-srcstorepass, ****"));
		assertFalse(log.toString().contains("secret"));

		KeyStore jks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(folder.resolve("my store.jks").toFile())) {
			// Opening the new store with secret$2 shows that the destination password arrived
			// unchanged.
			jks.load(in, "secret$2".toCharArray());
		}
		// The mykey entry made by genkeypair must survive the import as a key entry.
		assertTrue(jks.isKeyEntry("mykey"));
		// KeyStore.getInstance("JKS") reads PKCS#12 too: the JKS magic number tells the real type
		assertEquals(0xFEEDFEED, ByteBuffer.wrap(Files.readAllBytes(folder.resolve("my store.jks"))).getInt());
	}

	@Test
	void aFailingCommandIsThrown(@TempDir Path temp) {
		KeytoolBatch batch = new Keytool().createBatch();
		// The source store was never created in this empty folder, so keytool fails, and execute
		// must turn that failure into an exception.
		batch.add(importCommand(temp));
		assertThrows(Exception.class, () -> new Keytool().execute(batch));
	}

	@Test
	void commandTokensKeepQuotedPathsWhole() {
		KeytoolImportKeystoreCommand command = importCommand(Path.of("/tmp/a b"));
		// Expected order: the source path and pkcs12 type, the JKS destination, then the three
		// passwords unmasked, with the paths that contain spaces kept as single tokens.
		List<String> tokens = List.of("-importkeystore", "-srckeystore", "/tmp/a b/my store.p12", "-srcstoretype", "pkcs12",
				"-deststoretype", "JKS", "-destkeystore", "/tmp/a b/my store.jks", "-srcstorepass", "secret",
				"-deststorepass", "secret2", "-destkeypass", "secret2");
		assertEquals(tokens, command.getCommandTokens());
		// asked again, the same tokens
		assertEquals(tokens, command.getCommandTokens());
	}
}
