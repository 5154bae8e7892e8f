// Stand-in for the knowledge graph stream helpers (gzip, varint-delimited frames) (com.esri.kgs.core.util.CoreUtils, platform code not in this repository).
package com.esri.kgs.core.util;



import java.io.*;

public class CoreUtils {
    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream g = new java.util.zip.GZIPOutputStream(bo)) { g.write(data); }
        return bo.toByteArray();
    }
    /** The next varint-length-prefixed frame; null at the end of the stream. */
    public static byte[] parseDelimitedBytes(InputStream in) throws IOException {
        int len = 0, shift = 0, b;
        while (true) {
            b = in.read();
            if (b < 0) { if (shift == 0) return null; throw new EOFException("Truncated frame length."); }
            len |= (b & 0x7f) << shift; shift += 7;
            if ((b & 0x80) == 0) break;
        }
        byte[] out = in.readNBytes(len);
        if (out.length < len) throw new EOFException("Truncated frame.");
        return out;
    }
    public static void writeDelimited(byte[] frame, OutputStream os) throws IOException {
        int v = frame.length;
        while ((v & ~0x7f) != 0) { os.write((v & 0x7f) | 0x80); v >>>= 7; }
        os.write(v);
        os.write(frame);
    }
}
