// Stand-in for the item info of a service (iteminfo/ beside its service.json) (com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo, platform code not in this repository).
package com.esri.arcgis.discovery.admin.services.iteminfo;



import java.io.*;

public class ServiceItemInfo {
    private final File dir;
    public ServiceItemInfo(File dir) { this.dir = dir; }

    /** A file stored under the item info folder. */
    public static class UploadContent {
        private final File file;
        public UploadContent(File file) { this.file = file; }
        public String getFilename() { return file.getName(); }
        public InputStream getContentStream() { try { return new FileInputStream(file); } catch (IOException e) { return null; } }
    }

    public com.esri.arcgis.discovery.json.JSONObject toJSON() {
        File f = new File(dir, "iteminfo.json");
        try { return new com.esri.arcgis.discovery.json.JSONObject(f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "{}"); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
    private File thumbnail() {
        File[] t = new File(dir, "thumbnail").listFiles(File::isFile);
        return t == null || t.length == 0 ? null : t[0];
    }
    public String getThumbnailFilename() { File t = thumbnail(); return t == null ? null : t.getName(); }
    public Object getThumbNailData() { try { File t = thumbnail(); return t == null ? null : new FileInputStream(t); } catch (IOException e) { return null; } }
    public UploadContent getUploadedContent(String relPath) {
        File f = new File(dir, relPath);
        return f.isFile() ? new UploadContent(f) : null;
    }
}
