// Stand-in for the platform's named list of REST resources (not in this repo).
package com.esri.arcgis.carbon.admin.util;

import com.esri.arcgis.carbon.common.JSONSerializable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectList<T> implements JSONSerializable {
	private final List<T> list;
	private final String name;

	public ObjectList(List<T> list, String name) { this.list = list; this.name = name; }

	public List<T> get() { return list; }

	public JSONObject toJSON() {
		JSONArray a = new JSONArray();
		for (T t : list) a.put(t instanceof JSONSerializable ? ((JSONSerializable) t).toJSON() : t);
		return new JSONObject().put(name, a);
	}
}
