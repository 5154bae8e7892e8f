// Stand-in for the platform's list response (not in this repo).
package com.esri.arcgis.carbon.persistence;

import java.util.List;

public class GetAllResponse {
	private final List<AbstractItem> items;

	public GetAllResponse(List<AbstractItem> items) { this.items = items; }

	public List<AbstractItem> getItemsList() { return items; }
}
