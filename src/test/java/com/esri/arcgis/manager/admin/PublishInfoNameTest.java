/*
 * Checks that each publish-info type, given only a source path and a folder, reports its name as
 * the folder, a slash and a base name taken from the path. The cases mix Windows and Unix
 * separators, items stored inside a .gdb directory and paths with no extension.
 */
package com.esri.arcgis.manager.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The service names the publish infos derive from their source paths when no name is set. */
class PublishInfoNameTest {

	@Test
	void gpServiceNamedAfterAToolboxInsideAGeodatabase() {
		ArcGISGPServerPublishInfo info = new ArcGISGPServerPublishInfo();
		// The last segment, Analysis, names the service, not the tools.gdb container above it.
		info.setResource("C:\\data\\tools.gdb\\Analysis");
		info.setFolder("Tools");
		assertEquals("Tools/Analysis", info.getName());
	}

	@Test
	void geocodeServiceNamedAfterTheFileOfAnAbsoluteUnixPath() {
		ArcGISGeocodeServerPublishInfo info = new ArcGISGeocodeServerPublishInfo();
		// Forward slashes split the path and the .loc extension is dropped, leaving Streets.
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

	@Test
	void geoDataServiceNamedAfterAPathWithoutExtension() {
		ArcGISGeoDataServerPublishInfo info = new ArcGISGeoDataServerPublishInfo();
		// With no extension, the last segment is used whole.
		info.setFilePath("/data/gdb/Parcels");
		info.setFolder("Data");
		assertEquals("Data/Parcels", info.getName());
	}

	@Test
	void globeServiceNamedAfterAPathWithoutExtension() {
		ArcGISGlobeServerPublishInfo info = new ArcGISGlobeServerPublishInfo();
		info.setFilePath("C:\\globes\\World");
		info.setFolder("Globes");
		assertEquals("Globes/World", info.getName());
	}

	@Test
	void otherServicesNamedAfterAPathWithoutExtension() {
		ArcGISMapServerPublishInfo map = new ArcGISMapServerPublishInfo();
		map.setFilePath("C:\\maps\\World");
		map.setFolder("Maps");
		assertEquals("Maps/World", map.getName());
		MapServerPublishInfo map2 = new MapServerPublishInfo();
		map2.setFilePath("C:\\maps\\World");
		GeoDataServerPublishInfo geoData = new GeoDataServerPublishInfo();
		geoData.setFilePath("C:\\gdb\\World");
		GPServerPublishInfo gp = new GPServerPublishInfo();
		gp.setResource("C:\\tools.gdb\\World");
		// The folder is set inside the loop, and the simple class name is the assertion message,
		// so a failure shows which type broke.
		for (PublishInfo info : new PublishInfo[] { map2, geoData, gp }) {
			info.setFolder("Other");
			assertEquals("Other/World", info.getName(), info.getClass().getSimpleName());
		}
	}
}
