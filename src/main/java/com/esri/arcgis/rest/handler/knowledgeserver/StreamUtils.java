/*
 * Writes a knowledge-service response to the servlet output when the request asks for PBF. A POST
 * streams the graph query result frame by frame, while any other method sends the whole body
 * gzip-compressed in a single write. Requests in any other format are left untouched here.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.QueryUtils;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class StreamUtils {
	
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_STREAM_RESPONSE = "X-Esri-Stream-Response";
	private static final String HEADER_ESRI_COMPRESSED = "x-esri-compressed";
	private static final String HEADER_CONTENT_ENCODING = "content-encoding";
	private static final String CONTENT_TYPE_PROTOBUF = "application/x-protobuf";
	private static final String CONTENT_ENCODING_GZIP = "gzip";
	
	private StreamUtils() {}
	
	public static void handleStreamResponse(final RRequest rreq, final AGSResponse response) throws IOException {
	  RFormat f = rreq.getFormat();
	  String requestMethod = rreq.getRequest().getMethod();
	  if (f == RFormat.PBF) {
	    rreq.getResponse().setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_PROTOBUF);
		// The request method must equal "post", ignoring case, so "POST" and "Post" take the
		// streaming branch.
		if("post".equalsIgnoreCase(requestMethod))	{
			// Tells the client the body arrives as a stream of delimited frames;
			// try-with-resources closes both the input and the servlet output once the last frame
			// is written.
			rreq.getResponse().setHeader(HEADER_STREAM_RESPONSE, "true");
			try (InputStream inputStream = response.getInputStream();
					ServletOutputStream servletOutputStream = rreq.getResponse().getOutputStream()) {
					writeResponse(servletOutputStream, inputStream);
			} 
	    } else {
	      // The whole body is read into memory before compression, so its size bounds memory use;
	      // the two headers below announce the gzip encoding.
	      byte[] compressedBytes = CoreUtils.compress(IOUtils.toByteArray(response.getInputStream()));
	      rreq.getResponse().setHeader(HEADER_ESRI_COMPRESSED, "true");
	      rreq.getResponse().setHeader(HEADER_CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
	      rreq.getResponse().getOutputStream().write(compressedBytes);
	      return;
	    }
	  }
	}
	
	// Copies the result header and then each delimited frame, flushing after every write.
	private static void writeResponse(ServletOutputStream os, InputStream is) throws IOException {
		// The header is parsed and re-serialized rather than copied raw, so it must be the first
		// delimited message in the stream.
		QueryResponse.GraphQueryResultHeader resultHeader = QueryUtils.parseGraphQueryResultHeader(is);
		CoreUtils.writeDelimited(resultHeader.toByteArray(), os);
		os.flush();
		byte[] frameBytes = CoreUtils.parseDelimitedBytes(is);
		// A null from parseDelimitedBytes is taken as the end of the stream and ends the loop;
		// each flush pushes that frame to the client at once.
		while (null != frameBytes) {
			CoreUtils.writeDelimited(frameBytes, os);
			os.flush();
			frameBytes = CoreUtils.parseDelimitedBytes(is);
		}
	}


}
