/*
 * General helpers: a blank-string test, MD5 as lowercase hex, stream copying that closes both
 * ends, an HTTP GET read into memory, and writing bytes to a file.
 */
package xtvapps.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/**
	 * True for null, for an empty string, and for whitespace only such as "  ".
	 */
	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Hashes the bytes of s in the platform's default charset.
	 */
	public static String md5(String s) {
		return md5(s.getBytes());
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// Each byte becomes two lowercase hex digits, negative ones included: byte -1
				// gives "ff". The result is therefore always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5.
			throw new RuntimeException(e);
		}
	}

	public static void copyFile(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read stops returning bytes.
			while ((n = is.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
		} finally {
			// The caller hands over both streams; they are closed here even when the copy fails.
			is.close();
			os.close();
		}
	}

	public static byte[] httpGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The whole body is buffered in memory. An HTTP error status makes getInputStream
			// throw an IOException.
			copyFile(connection.getInputStream(), os);
			return os.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	public static void saveBytes(File file, byte[] data) throws IOException {
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}
}
