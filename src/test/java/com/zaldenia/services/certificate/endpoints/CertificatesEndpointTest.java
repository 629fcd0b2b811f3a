/*
 * Checks through the running service that /certificates lists every certificate of every store and
 * that the certificate table shows the same certificates. Both are checked against the PKCS#12
 * files the stub factory reads. One service is started before all the tests and shut down through
 * ControlServer after them.
 */
package com.zaldenia.services.certificate.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldenia.ng.certificate.store.CertificateStoreFactory;
import com.zaldenia.services.certificate.service.Client;
import com.zaldenia.services.certificate.service.ControlServer;
import com.zaldenia.services.certificate.service.Service;
import com.zaldenia.services.certificate.ui.CertificateTable;
import com.google.gson.Gson;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificatesEndpointTest {

	@BeforeAll
	static void startService() throws Exception {
		new Service().start();
	}

	@AfterAll
	static void stopService() {
		ControlServer.shutdown();
	}

	@Test
	void listsEveryCertificateOfEveryStore() throws Exception {
		Map<?, ?>[] certificates = new Gson().fromJson(Client.ask("/certificates", "list"), Map[].class);
		// The order is fixed because the stub factory sorts stores by name in a TreeMap, so the
		// dnie file comes before fnmt. Each store file holds one certificate, which gives two
		// entries.
		assertEquals(2, certificates.length);
		assertEquals("dnie", certificates[0].get("store"));
		assertEquals("PEREZ RUIZ JUAN (FIRMA)", certificates[0].get("name"));
		assertEquals("CN=AC DNIE 004,OU=DNIE,O=DIRECCION GENERAL DE LA POLICIA,C=ES", certificates[0].get("issuer"));
		assertEquals("fnmt", certificates[1].get("store"));
		assertEquals("GARCIA LOPEZ ANA - 12345678Z", certificates[1].get("name"));
		assertEquals("CN=AC FNMT Usuarios,OU=Ceres,O=FNMT-RCM,C=ES", certificates[1].get("issuer"));
		// the serial number is the certId that /sign sends back
		String certId = (String) certificates[1].get("serialNumber");
		// The serialNumber field is BigInteger.toString, in decimal, and
		// getCertificateBySerialNumber compares with that same string form, so this round trip
		// must find the fnmt certificate. If nothing matched, it would return null and this line
		// would fail with a NullPointerException.
		assertEquals("GARCIA LOPEZ ANA - 12345678Z", CertificateStoreFactory.getInstance().getCertificateBySerialNumber(certId).getPrettyName());
	}

	@Test
	void knownCertificatesTableShowsNameThenStore() throws Exception {
		CertificateTable table = new CertificateTable();
		// The table is built from the same stores, so it must agree with the endpoint: two rows,
		// with the name in column 0 and the store in column 1, the reverse of the JSON key order.
		assertEquals(2, table.getRowCount());
		assertEquals("Name", table.getColumnName(0));
		assertEquals("Store", table.getColumnName(1));
		assertEquals("PEREZ RUIZ JUAN (FIRMA)", table.getValueAt(0, 0));
		assertEquals("dnie", table.getValueAt(0, 1));
		assertEquals("GARCIA LOPEZ ANA - 12345678Z", table.getValueAt(1, 0));
		assertEquals("fnmt", table.getValueAt(1, 1));
	}
}
