package com.esri.arcgis.manager.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The service names the publish infos derive from their source paths when no name is set. */
class PublishInfoNameTest {

	@Test
	void gpServiceNamedAfterAToolboxInsideAGeodatabase() {
		ArcGISGPServerPublishInfo info = new ArcGISGPServerPublishInfo();
		info.setResource("C:\\data\\tools.gdb\\Analysis");
		info.setFolder("Tools");
		assertEquals("Tools/Analysis", info.getName());
	}

	@Test
	void geocodeServiceNamedAfterTheFileOfAnAbsoluteUnixPath() {
		ArcGISGeocodeServerPublishInfo info = new ArcGISGeocodeServerPublishInfo();
		info.setLocator("/data/locators/Streets.loc");
		info.setFolder("Geocode");
		assertEquals("Geocode/Streets", info.getName());
	}

	@Test
	void imageServiceNamedAfterARasterInsideAGeodatabase() {
		ArcGISImageServerPublishInfo info = new ArcGISImageServerPublishInfo();
		info.setFilePath("C:\\data\\rasters.gdb\\elevation");
		info.setFolder("Imagery");
		assertEquals("Imagery/elevation", info.getName());
	}
}
