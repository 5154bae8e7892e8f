/*
 * Wraps a servlet response so that the body is gzip-compressed when the client accepts gzip, the
 * content type is text-like, and no Content-Length has been set. HTML and XML bodies also pass
 * through whitespace trimming before compression. The stream is chosen lazily on the first
 * getOutputStream or getWriter call, and only one of the two may be used. Callers finish with
 * done() so that the chosen writer or stream is closed.
 */
package com.esri.arcgis.rest.framework.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * Implementation of <b>HttpServletResponseWrapper</b> that performs gzip compression on 
 * the response.
 */
public final class ResponseWrapper extends HttpServletResponseWrapper 
{
    HttpServletRequest origReq;
    HttpServletResponse origRes;
    ServletOutputStream stream;
    PrintWriter writer;


    public ResponseWrapper(HttpServletRequest req, HttpServletResponse resp) {
        super(resp);
        origReq = req;
        origRes = resp;
    }

    /**
     * Closes the writer in preference to the stream, because a writer created here wraps that
     * stream. Close errors are ignored.
     */
    public void done() {
      try {
        if(writer != null)
          writer.close();
        else if(stream != null)
          stream.close();
      }
      catch(IOException ignore) {}
    }

    @Override
    public void flushBuffer() throws IOException {
        if(writer != null)
            writer.flush();
        else if(stream != null)
            stream.flush();
        else
            super.flushBuffer();
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if(writer != null)
            throw new IllegalStateException("getWriter() has already been called");
        if (stream == null)
            stream = createOutputStream(false);
        return stream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if(writer != null)
            return writer;
        if(stream != null)
            throw new IllegalStateException("getOutputStream() has already been called");
        // A null stream means compression does not apply, so the container's own writer is used
        // instead.
        stream = createOutputStream(true);
        writer = stream == null 
          ? origRes.getWriter()
          : new PrintWriter(new OutputStreamWriter(stream,"UTF-8"));
        return writer;
    }
    
    private ServletOutputStream createOutputStream(boolean forWriter) throws IOException
    {
    	String ae = origReq.getHeader("Accept-Encoding");
    	// Compression needs three things: gzip in Accept-Encoding, a content type containing the
    	// word text or amf (as in 'text/html; charset=UTF-8'), and no preset Content-Length, which
    	// would not match the compressed size.
    	if(ae != null && ae.matches("(?i).*gzip.*")) {
        	String ctype = origRes.getContentType();
        	if( ctype != null && 
        		ctype.matches("(?i).*(^|\\W)(text|amf)($|\\W).*") &&
        		!origRes.containsHeader("Content-Length") 
        	){
        		origRes.setHeader("Content-Encoding","gzip");
    			if(ctype.matches("(?i).*(^|\\W)(html|xml)($|\\W).*"))
        			return new TrimmedResponseStream(new GZipResponseStream(origRes.getOutputStream(),origRes.getBufferSize()));
        		else
        			return new GZipResponseStream(origRes.getOutputStream(),origRes.getBufferSize());
        	}
        }
        // Without compression, a writer caller gets null so that getWriter can fall back to the
        // original writer, and a stream caller gets the original stream.
        return forWriter ? null : origRes.getOutputStream();
    }
    
}
