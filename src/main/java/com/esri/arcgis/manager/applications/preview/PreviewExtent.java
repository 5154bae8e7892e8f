/*
 * Holds an axis-aligned map rectangle with an optional spatial reference. The constructors and
 * putCoords swap crossed bounds right away. The single setters store raw values, and the getters
 * repair a crossed pair when it is read. reaspect derives a new extent grown to an image's pixel
 * ratio; AgsImageService calls it before requesting an image.
 */
package com.esri.arcgis.manager.applications.preview;

import com.esri.arcgis.manager.applications.WebSpatialReference;

public class PreviewExtent {
   /**
    * Package-private; the copy constructor reads it directly, and everything else goes through
    * getSpecialReference.
    */
   WebSpatialReference spatialReference = null;

   private double minX;

   private double minY;

   private double maxX;

   private double maxY;

   /**
    * Set once by the static initializer and shared by every instance.
    */
   private static final String geometryType;

   public PreviewExtent(double minX, double minY, double maxX, double maxY, WebSpatialReference s) {
      this.putCoords(minX, minY, maxX, maxY);
      spatialReference = s;
   }

   /**
    * The copy gets its own coordinates but refers to the same WebSpatialReference object.
    */
   public PreviewExtent(PreviewExtent e) {
      this(e.minX, e.minY, e.maxX, e.maxY, e.spatialReference);
   }

   /**
    * An all-zero extent with no spatial reference, meant to be filled through the setters.
    */
   public PreviewExtent() {
      this(0.0D, 0.0D, 0.0D, 0.0D, null);
   }

   public void putCoords(double minX, double minY, double maxX, double maxY) {
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
      this.normalize();
   }

   public WebSpatialReference getSpecialReference() {
      return this.spatialReference;
   }

   public void setSpatialReference(WebSpatialReference spatialReference) {
      this.spatialReference = spatialReference;
   }

   /**
    * The setters don't normalize, so this swaps a crossed pair on read: after setMinY(5) and
    * setMaxY(1) it returns 5.
    */
   public double getMaxY() {
      if (this.minY > this.maxY) {
         this.normalize();
      }

      return this.maxY;
   }

   public double getMaxX() {
      if (this.minX > this.maxX) {
         this.normalize();
      }

      return this.maxX;
   }

   public double getMinY() {
      if (this.minY > this.maxY) {
         this.normalize();
      }

      return this.minY;
   }

   public void setMinX(double minX) {
      this.minX = minX;
   }

   public void setMaxY(double maxY) {
      this.maxY = maxY;
   }

   public void setMaxX(double maxX) {
      this.maxX = maxX;
   }

   public void setMinY(double minY) {
      this.minY = minY;
   }

   public double getMinX() {
      if (this.minX > this.maxX) {
         this.normalize();
      }

      return this.minX;
   }

   /**
    * Each axis is swapped on its own, so fixing X never touches Y.
    */
   private void normalize() {
      if (this.minX > this.maxX) {
         double temp = this.minX;
         this.minX = this.maxX;
         this.maxX = temp;
      }

      if (this.minY > this.maxY) {
         double temp = this.minY;
         this.minY = this.maxY;
         this.maxY = temp;
      }

   }

   /**
    * abs keeps the span non-negative even while the pair is still crossed.
    */
   public double getWidth() {
      return Math.abs(this.maxX - this.minX);
   }

   public double getHeight() {
      return Math.abs(this.maxY - this.minY);
   }

   public String getGeometryType() {
      return geometryType;
   }

   public static PreviewExtent reaspect(PreviewExtent extent, double width, double height) {
      // Returns null for a null extent or a pixel size below 1, which also keeps the divisions
      // below from dividing by zero.
      if (extent != null && !(width < 1.0D) && !(height < 1.0D)) {
         double xMin = extent.getMinX();
         double yMin = extent.getMinY();
         double xMax = extent.getMaxX();
         double yMax = extent.getMaxY();
         double dx = Math.abs(xMax - xMin);
         double dy = Math.abs(yMax - yMin);
         // newHeight is the X span that the current Y span needs at the pixel ratio; e.g. x
         // 0..100, y 0..50 at 400x100 gives 200.
         double newHeight = dy * width / height;
         // In that example X widens by 50 on each side to -50..150; with the shared flag set, Y is
         // also moved by -12.5 per side, to 12.5..37.5.
         if (dx < newHeight) {
            xMin -= (newHeight - dx) / 2.0D;
            xMax += (newHeight - dx) / 2.0D;
            if (Resource.compatibilityFlag) {
               yMin -= (dx - newHeight) / (width / height) / 2.0D;
               yMax += (dx - newHeight) / (width / height) / 2.0D;
            }
         } else {
            // Y is the short side: x 0..100, y 0..100 at 50x100 gives newHeight 50, so Y grows by
            // 50 per side to -50..150.
            yMin -= (dx - newHeight) / (width / height) / 2.0D;
            yMax += (dx - newHeight) / (width / height) / 2.0D;
         }

         // The result shares the input's spatial reference, and the input extent is left
         // unchanged.
         return new PreviewExtent(xMin, yMin, xMax, yMax, extent.getSpecialReference());
      } else {
         return null;
      }
   }

   // The geometry type is stored XOR-encoded with a five-value repeating key
   static {
      char[] _chars = "".toCharArray();
      for (int _index = 0; _index < _chars.length; _index++) {
         int key;
         switch (_index % 5) {
            case 0:
               key = 79;
               break;
            case 1:
               key = 33;
               break;
            case 2:
               key = 27;
               break;
            case 3:
               key = 51;
               break;
            default:
               key = 78;
               break;
         }
         _chars[_index] = (char)(_chars[_index] ^ key);
      }

      geometryType = new String(_chars).intern();
   }
}
