/*
 * Base for preview image sources. A caller sets the resource, pixel size, extent, spatial
 * reference and output options, then calls init and exportImage on a subclass. The constructor
 * applies a default image format, decoded once in the static initializer, and asks for
 * transparency by default. The accessors are plain field reads and writes with no validation.
 */
package com.esri.arcgis.manager.applications.preview;

import com.esri.arcgis.manager.applications.WebSpatialReference;

import java.io.InputStream;

public abstract class Service {
   protected Resource resource;
   /**
    * Pixel size of the requested image; AgsImageService sends it to the server and to reaspect,
    * which rejects values below 1.
    */
   protected int width;
   protected int height;
   protected WebSpatialReference spatialReference;
   protected String imageFormat;
   /**
    * Null means the subclass falls back to the full service extent.
    */
   protected PreviewExtent extent;
   /**
    * Chooses between image bytes in the response and a URL that has to be fetched.
    */
   protected boolean useMimeData;
   protected double transparency;
   protected boolean requiresTransparent;
   private static final String defaultImageFormat;

   public Service() {
      imageFormat = defaultImageFormat;
      requiresTransparent = true;
   }

   public abstract void init() throws Exception;

   public abstract InputStream exportImage() throws Exception;

   /**
    * Sets the field declared here; a subclass field with the same name is a separate variable.
    */
   public void setTransparency(double transparency) {
      this.transparency = transparency;
   }

   public void setResource(Resource resource) {
      this.resource = resource;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public void setImageFormat(String format) {
      imageFormat = format;
   }

   public void setUseMimeData(boolean useMimeData) {
      this.useMimeData = useMimeData;
   }

   public void setExtent(PreviewExtent extent) {
      this.extent = extent;
   }

   public void setRequiresTransparency(boolean b) {
      requiresTransparent = b;
   }

   public void setSpatailReferenc(WebSpatialReference spatialReference) {
      this.spatialReference = spatialReference;
   }

   public double getTransparency() {
      return this.transparency;
   }

   public Resource getResource() {
      return this.resource;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public String getImageFormat() {
      return this.imageFormat;
   }

   public boolean isUseMimeData() {
      return this.useMimeData;
   }

   public boolean isRequiresTransparent() {
      return this.requiresTransparent;
   }

   public PreviewExtent getExtent() {
      return this.extent;
   }

   public WebSpatialReference getSpatailReferenc() {
      return this.spatialReference;
   }

   // The default image format is stored XOR-encoded with a five-value repeating key
   static {
      char[] _chars = "".toCharArray();
      for (int _index = 0; _index < _chars.length; _index++) {
         int key;
         switch (_index % 5) {
            case 0:
               key = 127;
               break;
            case 1:
               key = 112;
               break;
            case 2:
               key = 54;
               break;
            case 3:
               key = 32;
               break;
            default:
               key = 8;
               break;
         }
         _chars[_index] = (char)(_chars[_index] ^ key);
      }

      // Interned once in the static initializer, so every new Service starts with this same
      // instance.
      defaultImageFormat = new String(_chars).intern();
   }
}
