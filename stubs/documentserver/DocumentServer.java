/*
 * Stand-in for the web application's document server, which is not part of this product.
 * It hands out the PDFs of a folder to sign and keeps what the service uploads signed.
 *   GET  /download?sessionId=..&doc=ID&type=pdf  the file ID.pdf
 *   GET  /download?sessionId=..&doc=ID1,ID2      a zip holding ID1.pdf, ID2.pdf
 *   POST /upload (multipart)  keeps the UPLOAD_FILE part as received, logs the other fields,
 *                             answers RESULT=0
 * Usage: java stubs/documentserver/DocumentServer.java [pdf folder] [port] [upload folder]
 * (defaults stubs/documents, 8000, target/uploads).
 */
package documentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DocumentServer {

	private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

	public static void main(String[] args) throws IOException {
		File documents = new File(args.length > 0 ? args[0] : "stubs/documents");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
		File uploads = new File(args.length > 2 ? args[2] : "target/uploads");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/download", exchange -> download(exchange, documents));
		server.createContext("/upload", exchange -> upload(exchange, uploads));
		server.start();
		System.out.println("Document server on http://localhost:" + port + "/download and /upload");
	}

	private static void download(HttpExchange exchange, File documents) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
			String[] pair = parameter.split("=", 2);
			query.put(pair[0], pair[1]);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			if ("pdf".equals(query.get("type"))) {
				body.write(Files.readAllBytes(new File(documents, query.get("doc") + ".pdf").toPath()));
			} else {
				try (ZipOutputStream zip = new ZipOutputStream(body)) {
					for (String doc : query.get("doc").split(",")) {
						byte[] pdf = Files.readAllBytes(new File(documents, doc + ".pdf").toPath());
						zip.putNextEntry(new ZipEntry(doc + ".pdf"));
						zip.write(pdf);
					}
				}
			}
		} catch (NoSuchFileException e) {
			System.out.println("Unknown document: " + e.getMessage());
			send(exchange, 404, "Unknown document");
			return;
		}
		exchange.sendResponseHeaders(200, body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	private static void upload(HttpExchange exchange, File uploads) throws IOException {
		String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
		// ISO-8859-1 maps each byte to one char and back, so the file part stays byte for byte.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher disposition = DISPOSITION.matcher(part);
			if (headersEnd < 0 || !disposition.find()) {
				continue;
			}
			String content = part.substring(headersEnd + 4);
			if (disposition.group(3) != null) {
				File file = new File(uploads, disposition.group(3));
				uploads.mkdirs();
				Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
				System.out.println(disposition.group(1) + " kept in " + file + " (" + content.length() + " bytes)");
			} else {
				System.out.println(disposition.group(1) + "=" + content);
			}
		}
		send(exchange, 200, "RESULT=0");
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
