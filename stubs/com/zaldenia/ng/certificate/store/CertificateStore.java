/*
 * Stand-in for the maker's certificate-store library (com.zaldenia.ng.certificate), which no
 * registry serves: a store is one PKCS#12 file (password changeit), named after the file.
 * Its KeyStore acts as an operating-system store does: load(null, ...) reads the file again
 * and getKey gives the key whatever password the caller passes.
 */
package com.zaldenia.ng.certificate.store;

import com.zaldenia.ng.certificate.Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class CertificateStore {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private final File file;

	public CertificateStore(File file) {
		this.file = file;
	}

	public String getName() {
		return file.getName().replaceFirst("\\.p12$", "");
	}

	public List<Certificate> getCertificates() throws Exception {
		KeyStore keyStore = read();
		List<Certificate> certificates = new ArrayList<>();
		for (String alias : Collections.list(keyStore.aliases())) {
			certificates.add(new Certificate(this, alias, (X509Certificate) keyStore.getCertificate(alias)));
		}
		return certificates;
	}

	public KeyStore getKeyStore() {
		return new KeyStore(new StoreSpi(), null, "PKCS12") {
		};
	}

	private KeyStore read() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	private class StoreSpi extends KeyStoreSpi {

		private KeyStore keyStore;

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			try {
				keyStore = read();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			try {
				return keyStore.getKey(alias, PASSWORD);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
			try {
				return keyStore.getCertificateChain(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * In this stub, getCertificate throws UnsupportedOperationException, as do aliases, size,
		 * the entry checks, the setters, delete and store. A JDK PKCS12 KeyStore answers all of
		 * these from its entries. Here only load, getKey and getCertificateChain work.
		 */
		@Override
		public java.security.cert.Certificate engineGetCertificate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, java.security.cert.Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration<String> engineAliases() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
