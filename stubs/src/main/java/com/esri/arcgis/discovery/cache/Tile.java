// Stand-in for a tile read from a cache: a stream with its content facts (com.esri.arcgis.discovery.cache.Tile, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.*;
import java.nio.channels.FileChannel;

public class Tile extends InputStream {
    private final InputStream in;
    private final File file;
    private final long offset;
    private String contentType;
    private final long contentLength, lastModified;
    private String contentEncoding, contentDisposition;

    public Tile(CacheRandomAccessFile file, String contentType, long lastModified) throws IOException { this(file, 0, file.length(), contentType, lastModified); }
    /** The record of length bytes at offset of a cache file (a tile inside a bundle). */
    public Tile(CacheRandomAccessFile file, long offset, long length, String contentType, long lastModified) throws IOException {
        this.file = file.getFile(); this.offset = offset;
        InputStream s = new FileInputStream(this.file);
        s.skipNBytes(offset);
        this.in = new BufferedInputStream(new FilterInputStream(s) {
            long left = length;
            public int read() throws IOException { if (left <= 0) return -1; int b = super.read(); if (b >= 0) left--; return b; }
            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) return -1;
                int n = super.read(b, off, (int) Math.min(len, left)); if (n > 0) left -= n; return n;
            }
        });
        this.contentType = contentType; this.contentLength = length; this.lastModified = lastModified;
    }
    public Tile(InputStream in, String contentType, long contentLength, long lastModified) {
        this.file = null; this.offset = 0; this.in = in; this.contentType = contentType; this.contentLength = contentLength; this.lastModified = lastModified;
    }
    public Tile(byte[] bytes, String contentType, long lastModified) { this(new ByteArrayInputStream(bytes), contentType, bytes.length, lastModified); }

    public int read() throws IOException { return in.read(); }
    public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }
    public void close() throws IOException { in.close(); }
    public long getContentLength() { return contentLength; }
    public String getContentType() { return contentType; }
    public String getContentEncoding() { return contentEncoding; }
    public void setContentEncoding(String e) { contentEncoding = e; }
    public String getContentDisposition() { return contentDisposition; }
    public long getLastModifiedDateTime() { return lastModified; }
    /** A new channel on the cache file, positioned at the start of this tile's bytes. */
    public FileChannel getFileChannel() throws IOException { return file == null ? null : FileChannel.open(file.toPath()).position(offset); }
    /** Sets the content type from the first bytes (PNG, JPEG, GIF, gzip, else keeps the given type). */
    public void calculateContentType() throws IOException {
        if (!in.markSupported()) return;
        in.mark(8); byte[] b = new byte[4]; int n = in.read(b); in.reset();
        if (n < 2) return;
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P') contentType = "image/png";
        else if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) contentType = "image/jpeg";
        else if (b[0] == 'G' && b[1] == 'I') contentType = "image/gif";
        else if ((b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b) contentEncoding = "gzip";
    }
}
