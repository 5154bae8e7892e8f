package com.esri.arcgis.manager.util;

import com.esri.arcgis.manager.admin.LayerInfo;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IPropertySet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Creates GIS engine objects inside a server context. */
public class AoUtil {

	/** Creates the object by its program id in the server context; returns the server's reference. */
	public static Object createArcObject(IServerContext context, String progId) throws IOException {
		return context.createObject(progId);
	}

	/** Creates the object of the interop class in the server context and wraps the reference in that class. */
	public static Object createArcObject(IServerContext context, Class<?> interopClass) throws IOException {
		Object ref = context.createObject(interopClass);
		try {
			return interopClass.getConstructor(Object.class).newInstance(ref);
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot wrap " + interopClass.getName(), e);
		}
	}

	private static Properties veCredentials;

	/**
	 * The layer tree of a service's layer list (JSON: "layers", each with "id", "name", "parentLayerId" and
	 * "subLayerIds"): the top layers, each holding its sub-layers.
	 */
	public static LayerInfo[] getLayers(String json) {
		JSONArray layers = new JSONObject(json).optJSONArray("layers");
		return layers == null ? new LayerInfo[0] : childrenOf(layers, -1);
	}

	private static LayerInfo[] childrenOf(JSONArray layers, int parent) {
		List<LayerInfo> list = new ArrayList<LayerInfo>();
		for (int i = 0; i < layers.length(); i++) {
			JSONObject l = layers.getJSONObject(i);
			if (l.optInt("parentLayerId", -1) != parent)
				continue;
			LayerInfo info = new LayerInfo();
			info.setId(l.getInt("id"));
			info.setName(l.optString("name"));
			info.setParentID(parent);
			JSONArray subs = l.optJSONArray("subLayerIds");
			info.setComposite(subs != null && subs.length() > 0);
			if (info.isComposite())
				info.setChildLayers(childrenOf(layers, info.getId()));
			list.add(info);
		}
		return list.toArray(new LayerInfo[0]);
	}

	/**
	 * The map credentials the server object manager holds in its properties; kept for later calls when
	 * cacheAllowed.
	 */
	public static Properties getVECredentials(boolean cacheAllowed, ServerConnection connection) throws IOException {
		if (cacheAllowed && veCredentials != null)
			return veCredentials;
		IPropertySet set = connection.getServerObjectAdmin().getProperties();
		Object[] names = new Object[1];
		Object[] values = new Object[1];
		set.getAllProperties(names, values);
		Properties props = new Properties();
		if (names[0] instanceof Object[])
			for (int i = 0; i < ((Object[]) names[0]).length; i++)
				props.setProperty(String.valueOf(((Object[]) names[0])[i]), String.valueOf(((Object[]) values[0])[i]));
		if (cacheAllowed)
			veCredentials = props;
		return props;
	}
}
