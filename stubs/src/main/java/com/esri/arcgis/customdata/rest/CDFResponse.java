// Stand-in for the answer of a custom-data provider (com.esri.arcgis.customdata.rest.CDFResponse, platform code not in this repository).
package com.esri.arcgis.customdata.rest;



public class CDFResponse {
    private final byte[] bytes; private final String contentType, etag; private final boolean cacheHint, compressed;
    public CDFResponse(byte[] bytes, String contentType, String etag, boolean cacheHint, boolean compressed) { this.bytes = bytes; this.contentType = contentType; this.etag = etag; this.cacheHint = cacheHint; this.compressed = compressed; }
    public long getContentLength() { return bytes == null ? -1 : bytes.length; }
    public String getContentType() { return contentType; }
    public String getEtag() { return etag; }
    public boolean isCacheHint() { return cacheHint; }
    public boolean isCompressed() { return compressed; }
    public boolean hasModifiedResponse() { return bytes != null; }
    public byte[] getResponseBytes() { return bytes; }
    public org.json.JSONObject getResponseJson() { return new org.json.JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8)); }
}
