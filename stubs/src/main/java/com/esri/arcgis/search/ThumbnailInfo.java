// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
package com.esri.arcgis.search;

public class ThumbnailInfo implements IThumbnailInfo {
	private String url;
	private byte[] data;

	public static String getClsid() {
		return ThumbnailInfo.class.getName();
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public void setEmbeddedData(byte[] data) {
		this.data = data;
	}
}
