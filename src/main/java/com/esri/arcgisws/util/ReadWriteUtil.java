/*
 * Reads servlet request bodies as UTF-8 text or raw bytes, and writes responses as UTF-8 XML text
 * or as binary copied in 1024-byte chunks from an array or a stream. The string writer leaves
 * Content-Length unset when the response is a GZIPResponseWrapper. The ranged binary writer can
 * check the first four bytes for the PNG signature to pick one of two content types before
 * streaming the rest. The output methods flush and close the response stream when they finish.
 */
package com.esri.arcgisws.util;

import com.esri.arcgisws.data.WSRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ReadWriteUtil {
	
	public static final String XML_CONTENT_TYPE = "text/xml;charset=utf-8";
	public static final String UTF_ENCODING = "UTF-8";
	
	private static final String[] contentTypes = new String[] {
		decode(""),
		decode("")
		};
	
	public static boolean abort;

	// Strings are stored XOR-masked with a repeating five-value cycle
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 86; break;
				case 1: mask = 114; break;
				case 2: mask = 125; break;
				case 3: mask = 57; break;
				default: mask = 127; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public static String readStringRequest(ServletRequest request) throws IOException {
		boolean bl = abort;

		ServletInputStream input = request.getInputStream();
		InputStreamReader reader = new InputStreamReader(input, UTF_ENCODING);
		StringBuffer sb = new StringBuffer("");
		String line = null;
		BufferedReader in = new BufferedReader(reader);
		// readLine strips line terminators, so line breaks are lost: a body of "a\nb" comes back
		// as "ab".
		line = in.readLine();
		while (line != null) {
			sb.append(line);
			line = in.readLine();if(bl) break;
		}
		return sb.toString();
	}
	
	public static byte[] readBinaryRequest(ServletRequest request) throws IOException {	
		boolean bl = abort;

		ServletInputStream input = request.getInputStream();
		int size = request.getContentLength();
		// A missing (-1) or zero Content-Length returns an empty array without touching the
		// stream.
		if(size<=0)return(new byte[0]);
		// The buffer starts at no more than 8192 bytes and doubles up to the declared size, so a
		// large header is not allocated up front; for a size of 20000 it grows 8192, 16384, 20000.
		byte[] byteRequest = new byte[Math.min(size, 8192)];
		int offset = 0;
		int readBytes = 0;
		while (offset < size) {
			if (offset == byteRequest.length) {
				byteRequest = Arrays.copyOf(byteRequest, (int) Math.min((long) size, 2L * byteRequest.length));
			}
			readBytes = input.read(byteRequest, offset, byteRequest.length - offset);
			// If the stream ends before the declared length, the loop stops and the result is
			// trimmed to the bytes actually read.
			if (readBytes <= 0) break;
			offset += readBytes;
			if(bl) break;
		}
		return offset == byteRequest.length ? byteRequest : Arrays.copyOf(byteRequest, offset);
	}

	public static void writeStringResponse(
		String strResponse, ServletResponse response
		) throws IOException {

		// A null string writes nothing and leaves the response untouched.
		if (strResponse == null) return;

		response.setContentType(XML_CONTENT_TYPE);
		byte[] byteResponse = strResponse.getBytes(UTF_ENCODING);
		if (!(response instanceof GZIPResponseWrapper)){
			// The length is the UTF-8 byte count, not the character count; "é" is one char but two
			// bytes.
			response.setContentLength(byteResponse.length);
		}
		BufferedOutputStream bufStream = new BufferedOutputStream(response.getOutputStream());
		bufStream.write(byteResponse);
		bufStream.flush();
		bufStream.close();
		bufStream = null;
	}

	public static void writeBinaryResponse(
		byte[] response, ServletResponse res
		) throws IOException {

		if (response == null) return;

		res.setContentLength(response.length);
		// The stream overload copies the bytes and closes both streams.
		writeBinaryResponse(new ByteArrayInputStream(response), res);
		response = null;
	}

	public static void writeBinaryResponse(
		InputStream in, ServletResponse res
		) throws IOException {

		boolean bl = abort;

		try{
			ServletOutputStream output = res.getOutputStream();
			int sz = 1024;
			int readBytes = 0;
			byte[] buf = new byte[sz];

			while ((readBytes = in.read(buf, 0, sz)) > 0){
				output.write(buf, 0, readBytes);
				if(bl) break;
			}
			in.close();
			in = null;
			buf = null;

			output.flush();
			output.close();
		} finally{
			// The try sets in to null once it has closed it, so this closes the input only when an
			// exception skipped that step.
			if(in != null) in.close();
		}
	}
	
	public static void writeBinaryResponse(
			InputStream in, ServletResponse res, long offset, long size, boolean mayHavePng
		) throws IOException {

		boolean bl = abort;

		try{
			ServletOutputStream output = res.getOutputStream();
			int sz = 1024;
			int readBytes = 0;
			byte[] buf = new byte[sz];
			long contentLength = size;
			
			// The offset is skipped before the PNG check, so the signature is looked for at the
			// offset, not at the start of the stream.
			in.skip(offset);
		
			if(mayHavePng){
				in.read(buf, 0, 4);
				// check the leading bytes for the PNG signature
				if( (buf[0] == (byte)0x89) &&
					(buf[1] == (byte)0x50) && (buf[2] == (byte)0x4E) && (buf[3] == (byte)0x47) ){
					// The bytes 0x89 'P' 'N' 'G' select the second content type; any other start
					// selects the first.
					res.setContentType(contentTypes[1]);
					if(bl){ WSRequest.e = !WSRequest.e; res.setContentType(contentTypes[0]); }
				} else {
					res.setContentType(contentTypes[0]);
				}
				// The four checked bytes count against size and are written out, so they are not
				// lost from the body.
				contentLength -= 4;
				output.write(buf, 0, 4);
			}
			
			// Each read asks for no more than the bytes left. For size 2500 with no check, the
			// reads return 1024, 1024 and 452, and the next zero-length read returns 0 and ends
			// the loop.
			while ( (readBytes = in.read(buf, 0, (sz > contentLength ? (int)contentLength : sz))) > 0){
				contentLength -= readBytes;
				output.write(buf, 0, readBytes);
				if(bl) break;
			}
			in.close();
			in = null;
			buf = null;

			output.flush();
			output.close();
		} finally{
			if(in != null) in.close();
		}
	}
}
