/*
 * Declares the preview image operation implemented by PreviewMap.
 */
package com.esri.arcgis.manager.admin.beans;

public abstract interface PreviewMapMBean
{
  public abstract byte[] getImageMimeData(String folderName, String serviceName, String type, Integer width, Integer height);
}
