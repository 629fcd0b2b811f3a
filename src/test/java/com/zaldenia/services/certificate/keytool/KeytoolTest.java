package com.zaldenia.services.certificate.keytool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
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
		Path folder = Files.createDirectory(temp.resolve("with spaces"));
		Process genkey = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", folder.resolve("my store.p12").toString(), "-storetype", "PKCS12", "-storepass", "secret",
				"-alias", "mykey", "-keyalg", "RSA", "-dname", "CN=Test").inheritIO().start();
		assertEquals(0, genkey.waitFor());

		KeytoolBatch batch = new Keytool().createBatch();
		batch.add(importCommand(folder));
		new Keytool().execute(batch);

		KeyStore jks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(folder.resolve("my store.jks").toFile())) {
			jks.load(in, "secret2".toCharArray());
		}
		assertTrue(jks.isKeyEntry("mykey"));
		// KeyStore.getInstance("JKS") reads PKCS#12 too: the JKS magic number tells the real type
		assertEquals(0xFEEDFEED, ByteBuffer.wrap(Files.readAllBytes(folder.resolve("my store.jks"))).getInt());
	}

	@Test
	void commandTokensKeepQuotedPathsWhole() {
		List<String> tokens = importCommand(Path.of("/tmp/a b")).getCommandTokens();
		assertEquals(List.of("-importkeystore", "-srckeystore", "/tmp/a b/my store.p12", "-srcstoretype", "pkcs12",
				"-deststoretype", "JKS", "-destkeystore", "/tmp/a b/my store.jks", "-srcstorepass", "secret",
				"-deststorepass", "secret2", "-destkeypass", "secret2"), tokens);
	}
}
