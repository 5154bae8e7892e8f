package com.esri.arcgisws.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** A response whose body is written gzip-compressed; its length is not known in advance. */
public class GZIPResponseWrapper extends HttpServletResponseWrapper {

    private GZIPServletOutputStream stream;
    private PrintWriter writer;

    public GZIPResponseWrapper(HttpServletResponse response) {
        super(response);
        response.setHeader("Content-Encoding", "gzip");
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (stream == null) {
            stream = new GZIPServletOutputStream(getResponse());
        }
        return stream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        }
        return writer;
    }

    @Override
    public void setContentLength(int len) {
        // the compressed length differs
    }

    /** Writes out what is buffered and ends the compressed stream. */
    public void finish() throws IOException {
        if (writer != null) {
            writer.close();
        } else if (stream != null) {
            stream.close();
        }
    }
}
