/*
 * Sustituto simple de org.jibble.simpleftp.SimpleFTP (no es su código): solo los miembros que usa
 * la aplicación, que pasan al FTPClient de Apache commons-net.
 */
package org.jibble.simpleftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimpleFTP {

	private final FTPClient ftp = new FTPClient();

	/** Conecta y entra; lanza IOException si el servidor rechaza la conexión o el usuario. */
	public void connect(String host, int port, String user, String pass) throws IOException {
		// Unlike the jibble SimpleFTP, which throws IOException when connect is called while
		// already connected, this stub has no such check and passes every call to FTPClient.
		ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, pass)) {
			String respuesta = ftp.getReplyString();
			ftp.disconnect();
			throw new IOException("SimpleFTP no pudo conectar: " + respuesta);
		}
		ftp.enterLocalPassiveMode();
	}

	public boolean bin() throws IOException {
		return ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public boolean cwd(String dir) throws IOException {
		return ftp.changeWorkingDirectory(dir);
	}

	/** Sube el fichero con su nombre al directorio actual del servidor. */
	public boolean stor(File file) throws IOException {
		if (file.isDirectory())
			throw new IOException("SimpleFTP no puede subir un directorio.");
		try (InputStream in = new FileInputStream(file)) {
			return ftp.storeFile(file.getName(), in);
		}
	}

	public void disconnect() throws IOException {
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}
}
