/*
 * Base for preview resources; its static flag is process-wide state read by the preview code.
 */
package com.esri.arcgis.manager.applications.preview;

public abstract class Resource {
   public static boolean compatibilityFlag;

   public abstract void init() throws Exception;
}
