/*
 * Exercises /sign end to end. A DocumentServer on port 8001 serves copies of the stub PDFs from a
 * temporary folder, the service signs them with a certificate chosen by NIF, and the upload is
 * read back from a second temporary folder. Helpers build the DocumentsToSign request, whose
 * string form is sent after dts=, and inspect results with iText. lastSignature checks the
 * signature count, coverage and validity, streams gathers raw stream text to find what a visible
 * box draws, and unzip opens packs. Uploads always land as signed.pdf or signed.zip, so each test
 * reads its file right after its own request.
 */
package com.zaldenia.services.certificate.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldenia.ng.certificate.store.CertificateStoreFactory;
import com.zaldenia.services.certificate.document.DefaultRemoteFile;
import com.zaldenia.services.certificate.document.Document;
import com.zaldenia.services.certificate.document.DocumentsToSign;
import com.zaldenia.services.certificate.document.RemoteFileManager;
import com.zaldenia.services.certificate.fransfer.Job;
import com.zaldenia.services.certificate.service.Client;
import com.zaldenia.services.certificate.service.ControlServer;
import com.zaldenia.services.certificate.service.Service;
import com.zaldenia.services.certificate.signer.PdfSigner;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import documentserver.DocumentServer;

class SignEndpointTest {

	@TempDir
	static Path documents;
	@TempDir
	static Path uploads;

	@BeforeAll
	static void startServices() throws Exception {
		for (String doc : new String[] {"doc1", "doc2"}) {
			// The tests work on copies, so files they write, such as signed1.pdf and broken.pdf,
			// never land in stubs/documents.
			Files.copy(Path.of("stubs/documents", doc + ".pdf"), documents.resolve(doc + ".pdf"));
		}
		// DocumentServer.main starts the HTTP server and returns, so the service can be started
		// right after; uploads go to the uploads folder under the name of the file part.
		DocumentServer.main(new String[] {documents.toString(), "8001", uploads.toString()});
		new Service().start();
	}

	@AfterAll
	static void stopService() {
		ControlServer.shutdown();
	}

	/**
	 * certId is the decimal serial number of the first certificate whose subject SN, less an
	 * IDCES- prefix, equals the NIF; get(0) throws when no stub certificate matches.
	 */
	private static DocumentsToSign dts(String nif) throws Exception {
		DocumentsToSign dts = new DocumentsToSign();
		dts.sessionId = "s1";
		dts.downloadUrl = "http://localhost:8001/download";
		dts.uploadUrl = "http://localhost:8001/upload";
		dts.certId = CertificateStoreFactory.getInstance().getCertificatesByNIF(nif).get(0).getX509Certificate().getSerialNumber().toString();
		return dts;
	}

	/**
	 * type pdf makes DocumentServer answer with the single file docId.pdf; without it, the answer
	 * would be a zip.
	 */
	private static DocumentsToSign pdf(String nif, String docId) throws Exception {
		DocumentsToSign dts = dts(nif);
		dts.type = "pdf";
		dts.docId = docId;
		return dts;
	}

	/** The last signature of the PDF, checked to be valid and to cover the whole file. */
	private static PdfPKCS7 lastSignature(byte[] pdf, int count) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		List<String> names = fields.getSignatureNames();
		assertEquals(count, names.size());
		// Each signature closes one revision, numbered from 1, so the newest of count signatures
		// is the one whose revision equals count; after two signings, for example, the second
		// signer's field has revision 2.
		String last = names.stream().filter(name -> fields.getRevision(name) == count).findFirst().get();
		assertTrue(fields.signatureCoversWholeDocument(last));
		PdfPKCS7 signature = fields.verifySignature(last);
		// verify checks the signed digest against the covered bytes; together with the coverage
		// check, this means nothing was added after the signature.
		assertTrue(signature.verify());
		return signature;
	}

	private static String signer(PdfPKCS7 signature) {
		return PdfPKCS7.getSubjectFields(signature.getSigningCertificate()).getField("CN");
	}

	/** The text of every stream of the PDF, where the signature boxes are drawn. */
	private static String streams(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		// Object numbers run from 1 to getXrefSize() - 1, and 0 is the free-list head. ISO-8859-1
		// keeps each byte as one char, so text a box writes as plain string operands, such as NIF:
		// 12345678Z, can be found with contains.
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PRStream) {
				text.append(new String(PdfReader.getStreamBytes((PRStream) object), StandardCharsets.ISO_8859_1));
			}
		}
		return text.toString();
	}

	private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAllBytes reads only up to the end of the current entry, so each map value is one
			// file.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), in.readAllBytes());
			}
		}
		return entries;
	}

	@Test
	void signsASinglePdfWithTheServiceAspect() throws Exception {
		// NIF 12345678Z picks the certificate with CN GARCIA LOPEZ ANA - 12345678Z. The box text
		// checked below has the form CertificateInfoExtractor gives: the NIF without IDCES-, and
		// the given name before the surname.
		assertEquals("OK", Client.ask("/sign", "dts=" + pdf("12345678Z", "doc1")));
		byte[] signed = Files.readAllBytes(uploads.resolve("signed.pdf"));
		assertEquals("GARCIA LOPEZ ANA - 12345678Z", signer(lastSignature(signed, 1)));
		assertTrue(streams(signed).contains("NIF: 12345678Z"));
		assertTrue(streams(signed).contains("ANA GARCIA LOPEZ"));

		// signed again, it gets a second signature
		Files.write(documents.resolve("signed1.pdf"), signed);
		// The signed file is served again as signed1.pdf, and signing it again must keep the first
		// signature valid, so lastSignature expects two, with the newest made by the 87654321X
		// certificate.
		assertEquals("OK", Client.ask("/sign", "dts=" + pdf("87654321X", "signed1")));
		assertEquals("PEREZ RUIZ JUAN (FIRMA)", signer(lastSignature(Files.readAllBytes(uploads.resolve("signed.pdf")), 2)));

		// the downloaded copy is its user's alone
		try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			// Takes the newest download*.pdf in the system temp folder as this request's copy and
			// requires owner-only read and write. Files.getPosixFilePermissions throws on file
			// systems without POSIX attributes, so the test needs one.
			Path copy = files.filter(file -> file.getFileName().toString().matches("download.*\\.pdf"))
					.max(Comparator.comparingLong(file -> file.toFile().lastModified())).get();
			assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(copy)));
		}
	}

	@Test
	void aSignatureNotVisibleDrawsNoBox() throws Exception {
		// The Document is built directly, with no request behind it, and signed by PdfSigner
		// itself instead of through /sign.
		Document document = new Document(null);
		document.setContent(Files.readAllBytes(Path.of("stubs/documents/doc1.pdf")));
		new PdfSigner().sign(CertificateStoreFactory.getInstance().getCertificatesByNIF("12345678Z").get(0), document);
		assertEquals("GARCIA LOPEZ ANA - 12345678Z", signer(lastSignature(document.getSignedContent(), 1)));
		// PdfSigner on its own draws no box, so the NIF text that the service's aspect draws must
		// be missing.
		assertFalse(streams(document.getSignedContent()).contains("NIF: 12345678Z"));
	}

	@Test
	void signsAZipPackEachWithItsCsvAndTheQrLink() throws Exception {
		DocumentsToSign dts = dts("12345678Z");
		dts.qrUrl = "https://sede.example";
		// The pack sets no type and lists Doc entries, each with a CSV code, so DocumentServer
		// answers a zip of doc1.pdf and doc2.pdf, and the signed pack comes back as signed.zip.
		dts.docs = new ArrayList<>(List.of(new DocumentsToSign.Doc("doc1", "CSV-ONE"), new DocumentsToSign.Doc("doc2", "CSV-TWO")));
		assertEquals("OK", Client.ask("/sign", "dts=" + dts));
		Map<String, byte[]> signed = unzip(Files.readAllBytes(uploads.resolve("signed.zip")));
		assertEquals(2, signed.size());
		assertEquals("GARCIA LOPEZ ANA - 12345678Z", signer(lastSignature(signed.get("doc1.pdf"), 1)));
		assertTrue(streams(signed.get("doc1.pdf")).contains("CSV: CSV-ONE"));
		assertTrue(streams(signed.get("doc2.pdf")).contains("CSV: CSV-TWO"));
		// Finding the qrUrl in doc2 shows that the link is drawn beyond the first document of the
		// pack.
		assertTrue(streams(signed.get("doc2.pdf")).contains("https://sede.example"));
	}

	@Test
	void signsWithTheCustomVisibleAspect() throws Exception {
		// System.out is swapped to catch what the service prints during both requests, and it is
		// put back in finally, even when ask fails.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		DocumentsToSign single = pdf("87654321X", "doc2");
		// Both requests ask for the custom box: single is a PDF request with the dnie certificate
		// of 87654321X, and pack is a zip request built from docIds with the 12345678Z
		// certificate.
		single.visible = true;
		DocumentsToSign pack = dts("12345678Z");
		pack.docIds.add("doc1");
		pack.visible = true;
		try {
			assertEquals("OK", Client.ask("/sign", "dts=" + single));
			assertEquals("OK", Client.ask("/sign", "dts=" + pack));
		} finally {
			System.setOut(out);
		}
		// The Issuer=DNIE line can only come from the single request, the one signed with the dnie
		// store's certificate.
		assertTrue(log.toString().contains("Issuer=DNIE"));
		PdfPKCS7 signature = lastSignature(Files.readAllBytes(uploads.resolve("signed.pdf")), 1);
		assertEquals("PEREZ RUIZ JUAN (FIRMA)", signer(signature));
		PdfPKCS7 packed = lastSignature(unzip(Files.readAllBytes(uploads.resolve("signed.zip"))).get("doc1.pdf"), 1);
		// In the custom aspect, the reason is two lines, Cargo and Unidad, each after a newline,
		// and the values come from the 12345678Z certificate.
		assertEquals("\nCargo: Jefa de Servicio\nUnidad: Secretaria General", packed.getReason());
	}

	@Test
	void mistakesAreAnswered() throws Exception {
		// Each failure gets its own text instead of OK. Malformed JSON echoes the input, an
		// unknown serial number is named, a missing document (a 404 from DocumentServer) gives the
		// general message, and bytes that are not a PDF give the signing message.
		assertEquals("Error parsing json string: {docId:", Client.ask("/sign", "dts={docId:"));
		DocumentsToSign unknownCertificate = pdf("12345678Z", "doc1");
		unknownCertificate.certId = "42";
		assertEquals("Certificate with Serial Number 42 not found", Client.ask("/sign", "dts=" + unknownCertificate));
		assertEquals("Ha ocurrido un error", Client.ask("/sign", "dts=" + pdf("12345678Z", "nodoc")));
		Files.write(documents.resolve("broken.pdf"), "not a pdf".getBytes());
		assertEquals("No se pudo firmar el documento", Client.ask("/sign", "dts=" + pdf("12345678Z", "broken")));
	}

	@Test
	void aDownloadFromAServerJavaDoesNotTrustIsRefused() throws Exception {
		// the service's own self-signed certificate
		DocumentsToSign untrusted = pdf("12345678Z", "doc1");
		// Port 9443 is the service's own HTTPS server. The TrustManager built on Java's default
		// trust store does not accept its certificate, so save returns a job in the aborted state
		// instead of throwing.
		untrusted.downloadUrl = "https://localhost:9443/";
		assertEquals(Job.JobState.aborted, new RemoteFileManager().save(new DefaultRemoteFile(untrusted), true).getJobState());
	}
}
