// Stand-in for the GIS engine's server-side search index (com.esri.arcgis.search), used by the search test clients (002/003).
// An index is kept in memory per index folder (and name), shared by the process; SearchHandler searches it.
package com.esri.arcgis.search;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.esri.arcgis.interop.AutomationException;

public class JItemIndex implements IItemIndex, IItemIndexAdmin {
	static final Map<String, Map<String, ItemInfo>> INDEXES = new LinkedHashMap<>();

	protected String folder;
	protected String name;

	public void setIndexFolder(String folder) {
		this.folder = folder;
	}

	public String getIndexFolder() {
		return folder;
	}

	public String getIndexName() {
		return name != null ? name : folder == null ? null : folder.replaceAll(".*[/\\\\]", "");
	}

	static String key(String folder, String name) {
		return name == null ? folder : folder + "/" + name;
	}

	Map<String, ItemInfo> items() throws IOException {
		if (folder == null || folder.isEmpty())
			throw new AutomationException("No index folder set");
		return INDEXES.computeIfAbsent(key(folder, name), k -> new LinkedHashMap<>());
	}

	/** A new index (create) starts empty. */
	public void startIndexing(boolean create, boolean backup) throws IOException {
		if (create)
			items().clear();
	}

	public void endIndexing() {
	}

	public void addItemInfo(ItemInfo info) throws IOException {
		items().put(info.getCatalogPath(), info.copy());
	}

	public void updateItemInfo(ItemInfo info) throws IOException {
		if (!items().containsKey(info.getCatalogPath()))
			throw new AutomationException("No item " + info.getCatalogPath());
		addItemInfo(info);
	}

	public void deleteItemInfo(String catalogPath) throws IOException {
		items().remove(catalogPath);
	}

	public boolean isItemInfoExists(String catalogPath) throws IOException {
		return items().containsKey(catalogPath);
	}

	public int getItemInfoCount() throws IOException {
		return items().size();
	}
}
