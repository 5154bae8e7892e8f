/*
 * Represents a service whose icon is chosen from its type string and whose full tooltip has two
 * lines: the owning server's type, then its own type.
 */
package com.esri.arcgis.server.core;

import org.eclipse.swt.graphics.Image;

class ArcWebService extends GISService {

	ArcWebService(Image imgIn, String nameIn) {
		super(imgIn, nameIn);
	}

	ArcWebService(String nameIn, String type) {
		super(nameIn, type);
		// The address and place finders share the locator image, "SpatialQuery" gets its own
		// image, and any other type, "MapImage" included, gets the map image.
		if (type.equals("AddressFinder") || type.equals("PlaceFinder")) {
			this.image = locatorimage;
		} else {
			if (type.equals("SpatialQuery")) {
				this.image = spatialqueryimage;
			} else {
				this.image = mapimage;
			}
		}
	}

	String getTooltipFull() {
		return new StringBuilder().append("Server Type = ").append(getServer().getType())
				.append("\nType = ").append(getType()).toString();
	}

}
