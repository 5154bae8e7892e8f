package com.esri.arcgis.rest.server.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes Different IO operations
 * 
 */
public final class IOUtil {

	private static final int DEFAULT_READ_BUFFER_LENGTH = 8192;

	/**
	 * Writes the bytes to the file
	 */
	public static void writeToFile(byte[] data, String filePath) throws IOException {

		// The file is created or truncated. Write errors propagate, but errors from close are
		// ignored.
		FileOutputStream out = new FileOutputStream(filePath);

		try {
			out.write(data);
		} finally {
			try {
				out.close();
			}
			// CHECKSTYLE:OFF - do nothing
			catch (Exception ignore) {
				// DO NOTHING
			}
			// CHECKSTYLE:ON

			out = null;
		}
	}

	/**
	 * Reads the whole file into a byte array
	 */
	public static byte[] readFromFile(File file) throws IOException {

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return readFromStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				}
				// CHECKSTYLE:OFF
				catch (Exception e) {
					// CHECKSTYLE:ON
					// DO NOTHING
				}
			}
		}

	}

	/**
	 * Reads the stream to its end into a byte array
	 */
	public static byte[] readFromStream(InputStream in) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] bytes = new byte[DEFAULT_READ_BUFFER_LENGTH];
			int length = DEFAULT_READ_BUFFER_LENGTH;
			BufferedInputStream bin = new BufferedInputStream(in, DEFAULT_READ_BUFFER_LENGTH);
			BufferedOutputStream bout = new BufferedOutputStream(out, DEFAULT_READ_BUFFER_LENGTH);
			int bytesRead = 0;
			// The stream is read in 8192-byte chunks to its end. It is not closed here;
			// readFromFile closes its own.
			while ((bytesRead = bin.read(bytes, 0, length)) != -1) {
				bout.write(bytes, 0, bytesRead);
			}
			// Without this flush, up to 8192 buffered bytes would be missing from the returned
			// array.
			bout.flush();
			return out.toByteArray();
		} finally {
			try {
				out.close();
			}
			// CHECKSTYLE:OFF
			catch (Exception e) {
			}
			// CHECKSTYLE:ON
		}
	}

}
