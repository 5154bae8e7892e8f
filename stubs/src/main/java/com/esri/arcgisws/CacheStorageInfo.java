// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class CacheStorageInfo {
	private EsriMapCacheStorageFormat storageFormat;

	public EsriMapCacheStorageFormat getStorageFormat() {
		return storageFormat;
	}

	public void setStorageFormat(EsriMapCacheStorageFormat storageFormat) {
		this.storageFormat = storageFormat;
	}

	private int packetSize;

	public int getPacketSize() {
		return packetSize;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

}
