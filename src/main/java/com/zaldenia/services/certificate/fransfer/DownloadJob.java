/*
 * Fetches a remote file's bytes when the job runs, stores them on the RemoteFile, and also writes
 * a copy to a temporary file. Job.run calls execute on the job's own thread, so a successful
 * download leaves the job finished and any rethrown exception leaves it aborted. A "pdf" type adds
 * a type=pdf query parameter, and HTTPS connections get a socket factory from a TLS context built
 * with this package's TrustManager.
 */
package com.zaldenia.services.certificate.fransfer;

import com.zaldenia.services.certificate.document.RemoteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadJob extends Job {
	private final static Logger logger = LoggerFactory
			.getLogger(DownloadJob.class);
	
	private RemoteFile remoteFile = null;

	public DownloadJob(RemoteFile remoteFile) {
		super();
		this.remoteFile = remoteFile;
	}

	@Override
	public void execute() throws Exception {
		download();
	}

	private void download() throws Exception {
		URL url = remoteFile.getDownloadUrl();
		// Only a type equal to exactly "pdf" changes the URL; any other type is requested as
		// given.
		if (remoteFile.getType().equals("pdf")) {
			url = new URIBuilder(url.toURI()).addParameter("type",
					"pdf").build().toURL();
		}

		URLConnection connection = url.openConnection();

		// Plain HTTP connections keep their default settings; the socket factory must be set
		// before getInputStream opens the connection.
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

			// Adicionar gestor de certificados.
			SSLContext context = SSLContext.getInstance("TLS");
			TrustManager[] tmlist = { new TrustManager() };
			context.init(null, tmlist, null);
			httpsConnection.setSSLSocketFactory(context.getSocketFactory());
		}

		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

			try (InputStream input = connection.getInputStream();) {
				int offset = 0;
				int readBytes = 0;
				byte[] bytes = new byte[1024];

				// Reads 1024-byte chunks until read returns -1; offset stays 0 because each chunk
				// is copied from the start of the buffer.
				readBytes = input.read(bytes);
				while (readBytes != -1) {
					outputStream.write(bytes, offset, readBytes);
					readBytes = input.read(bytes);
				}

				outputStream.flush();
				// The content is stored before the temp file is written, so the RemoteFile already
				// holds the bytes if the file write then fails.
				remoteFile.setContent(outputStream.toByteArray());
				logger.info("Download length: " + remoteFile.getContent().length);
				
				String downloadSuffix = ".zip";
				if (remoteFile.getType().equals("pdf")) {
					downloadSuffix = ".pdf";
				}
				File downloadFile = Files.createTempFile("download", downloadSuffix).toFile();
				// The temporary copy is removed when the JVM exits.
				downloadFile.deleteOnExit();
				FileUtils.writeByteArrayToFile(downloadFile, remoteFile.getContent());
			}
		} catch (Exception e) {
			logger.error("Se produjo un error al descargar el documento: ", e);
			throw new Exception(e);
		}
	}
}
