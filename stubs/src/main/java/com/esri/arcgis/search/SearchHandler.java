// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
package com.esri.arcgis.search;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.interop.AutomationException;

public class SearchHandler {
	/** The items of the request's index whose named fields contain the values (ignoring case), as JSON. */
	public static String search(SearchRequest request) throws IOException {
		Map<String, ItemInfo> items = JItemIndex.INDEXES.get(request.folder);
		if (items == null)
			throw new AutomationException("No index in folder " + request.folder);
		JSONArray hits = new JSONArray();
		for (ItemInfo item : items.values()) {
			JSONObject o = item.toJson();
			boolean match = true;
			for (Map.Entry<String, String> f : request.fields.entrySet())
				match &= String.valueOf(o.opt(f.getKey())).toLowerCase().contains(f.getValue().toLowerCase());
			if (match)
				hits.put(o);
		}
		return new JSONObject().put("total", hits.length()).put("results", hits).toString();
	}
}
