// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
package com.esri.arcgis.search;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchRequest {
	public static int k;

	final Map<String, String> fields = new LinkedHashMap<>();
	String folder;

	/** A request for the items whose fields contain each given value (field name → value). */
	public static SearchRequest createSearchRequest(Map parameters) {
		SearchRequest r = new SearchRequest();
		for (Object e : parameters.entrySet())
			r.fields.put(String.valueOf(((Map.Entry) e).getKey()), String.valueOf(((Map.Entry) e).getValue()));
		return r;
	}

	public void setIndexFolder(String folder) {
		this.folder = folder;
	}
}
