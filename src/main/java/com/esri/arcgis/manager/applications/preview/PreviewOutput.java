/*
 * Serializable holder for one rendered preview, carrying either an image URL or its raw bytes plus
 * a public list of error messages; the byte array is stored and returned as given.
 */
package com.esri.arcgis.manager.applications.preview;

import java.io.Serializable;
import java.util.List;

public class PreviewOutput implements Serializable {
   private String url;
   private byte[] mimeData;

   public void setUrl(String url) {
      this.url = url;
   }

   public void setMimeData(byte[] mimeData) {
      this.mimeData = mimeData;
   }

   public String getUrl() {
      return this.url;
   }

   public byte[] getMimeData() {
      return this.mimeData;
   }

   private static final long serialVersionUID = 1L;
   public List<String> errors;
}
