// Stand-in for the answer of the hosted feature service engine (com.esri.sds.ftc.SDSResponse, platform code not in this repository).
package com.esri.sds.ftc;



import java.io.InputStream;

public class SDSResponse {
    private byte[] bytes; private InputStream stream; private String contentType = "application/json", etag, attName;
    private boolean cacheHint, compressed, featureTile;
    public void setResponseBytes(byte[] b) { bytes = b; }
    public byte[] getResponseBytes() { return bytes; }
    public void setResponseInputStream(InputStream in) { stream = in; }
    public InputStream getResponseInputStream() { return stream; }
    public long getContentLength() { return bytes == null ? -1 : bytes.length; }
    public String getContentType() { return contentType; }
    public void setContentType(String c) { contentType = c; }
    public String getEtag() { return etag; }
    public void setEtag(String e) { etag = e; }
    public String getAttName() { return attName; }
    public void setAttName(String n) { attName = n; }
    public boolean isCacheHint() { return cacheHint; }
    public boolean isCompressed() { return compressed; }
    public boolean isFeatureTile() { return featureTile; }
    /** True when there is a body (an engine answers unmodified with none). */
    public boolean isModified() { return bytes != null || stream != null; }
    /** The body as text (callers parse the engine's JSON answers from it). */
    @Override public String toString() { return bytes == null ? "" : new String(bytes, java.nio.charset.StandardCharsets.UTF_8); }
    /** A JSON answer (object or array). */
    public static SDSResponse json(Object o) { SDSResponse r = new SDSResponse(); r.setResponseBytes(o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); return r; }
}
