// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
package com.esri.arcgis.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.system.IStringArray;

/**
 * Holds an index item's fields in memory; copy gives the index its own snapshot, with its own tags
 * list but shared thumbnail and extent, and toJson renders the fields as a search hit.
 */
public class ItemInfo {
	private String name, catalogPath, title, snippet, description;
	private final List<String> tags = new ArrayList<>();
	private IThumbnailInfo thumbnail;
	private IEnvelope extent;

	public static String getClsid() {
		return ItemInfo.class.getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCatalogPath(String catalogPath) {
		this.catalogPath = catalogPath;
	}

	public String getCatalogPath() {
		return catalogPath;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setThumbnailInfoByRef(IThumbnailInfo thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setExtentByRef(IEnvelope extent) {
		this.extent = extent;
	}

	public void setTags(IStringArray array) throws IOException {
		tags.clear();
		for (int i = 0; i < array.getCount(); i++)
			tags.add(array.getElement(i));
	}

	ItemInfo copy() {
		ItemInfo c = new ItemInfo();
		c.name = name; c.catalogPath = catalogPath; c.title = title; c.snippet = snippet; c.description = description;
		c.tags.addAll(tags); c.thumbnail = thumbnail; c.extent = extent;
		return c;
	}

	/** The item's fields as a search hit. */
	JSONObject toJson() throws IOException {
		JSONObject o = new JSONObject().put("name", name).put("catalogPath", catalogPath).put("title", title)
				.put("snippet", snippet).put("description", description).put("tags", tags);
		if (thumbnail != null)
			o.put("thumbnail", thumbnail.getURL());
		if (extent != null)
			o.put("extent", new double[] { extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax() });
		return o;
	}
}
