/*
 * Wraps a servlet response's output stream in one GZIP compressor, so bytes written through the
 * standard servlet stream API reach the client compressed; every write, flush and close is passed
 * straight to that compressor.
 */
package com.esri.arcgisws.util;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

public class GZIPServletOutputStream extends ServletOutputStream {
		
	private GZIPOutputStream gzip = null;
	
	public GZIPServletOutputStream(ServletResponse response)
	throws IOException
	{
		gzip = new GZIPOutputStream(response.getOutputStream());
	}

	@Override
	public void write(int b) throws IOException {
		gzip.write(b);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		gzip.write(b, off, len);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		gzip.write(b);
	}

	@Override
	public void close() throws IOException {
		// Closing writes the GZIP trailer and closes the response stream underneath, so the
		// compressed body is only complete once this runs.
		gzip.close();
	}
	
	@Override
	public void flush() throws IOException {
		gzip.flush();
	}

	@Override
	public boolean isReady() {
		// Writes here always block, so the stream reports itself ready, and registering a
		// non-blocking listener is refused.
		return true;
	}

	@Override
	public void setWriteListener(javax.servlet.WriteListener listener) {
		throw new UnsupportedOperationException();
	}
}
