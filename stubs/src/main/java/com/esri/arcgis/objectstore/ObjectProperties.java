// Stand-in for the properties of an object in an object store (com.esri.arcgis.objectstore.ObjectProperties, platform code not in this repository).
package com.esri.arcgis.objectstore;



public class ObjectProperties {
    public static class Headers { private final String contentType; public Headers(String c) { contentType = c; } public String getContentType() { return contentType; } }
    private final long size, lastModified; private final Headers headers;
    public ObjectProperties(long size, long lastModified, String contentType) { this.size = size; this.lastModified = lastModified; this.headers = new Headers(contentType); }
    public long getObjectSize() { return size; }
    public long getLastModified() { return lastModified; }
    public Headers getHeaders() { return headers; }
}
