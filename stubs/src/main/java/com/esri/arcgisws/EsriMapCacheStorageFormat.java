// Stand-in for the GIS server's SOAP API enumeration (not served): storage format of a map cache.
package com.esri.arcgisws;

public enum EsriMapCacheStorageFormat {
	esriMapCacheStorageModeExploded, esriMapCacheStorageModeCompact
}
