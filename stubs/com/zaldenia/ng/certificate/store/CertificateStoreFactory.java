/*
 * Stand-in for the maker's certificate-store library (com.zaldenia.ng.certificate), which no
 * registry serves: the stores are the PKCS#12 files of one folder, the system property
 * certificate.stores (default stubs/stores).
 */
package com.zaldenia.ng.certificate.store;

import com.itextpdf.text.pdf.PdfPKCS7;
import com.zaldenia.ng.certificate.Certificate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class CertificateStoreFactory {

	private static final CertificateStoreFactory instance = new CertificateStoreFactory();

	public static CertificateStoreFactory getInstance() {
		return instance;
	}

	public Collection<CertificateStore> getCertificateStoresByName() {
		TreeMap<String, CertificateStore> stores = new TreeMap<>();
		File folder = new File(System.getProperty("certificate.stores", "stubs/stores"));
		for (File file : folder.listFiles((dir, name) -> name.endsWith(".p12"))) {
			CertificateStore store = new CertificateStore(file);
			stores.put(store.getName(), store);
		}
		return stores.values();
	}

	public List<Certificate> getCertificatesByNIF(String nif) throws Exception {
		List<Certificate> certificates = new ArrayList<>();
		for (Certificate certificate : getCertificates()) {
			String serialNumber = PdfPKCS7.getSubjectFields(certificate.getX509Certificate()).getField("SN");
			if (serialNumber != null && serialNumber.replaceFirst("^IDCES-", "").equals(nif)) {
				certificates.add(certificate);
			}
		}
		return certificates;
	}

	public Certificate getCertificateBySerialNumber(String serialNumber) throws Exception {
		for (Certificate certificate : getCertificates()) {
			if (certificate.getX509Certificate().getSerialNumber().toString().equals(serialNumber)) {
				return certificate;
			}
		}
		return null;
	}

	private List<Certificate> getCertificates() throws Exception {
		List<Certificate> certificates = new ArrayList<>();
		for (CertificateStore store : getCertificateStoresByName()) {
			certificates.addAll(store.getCertificates());
		}
		return certificates;
	}
}
