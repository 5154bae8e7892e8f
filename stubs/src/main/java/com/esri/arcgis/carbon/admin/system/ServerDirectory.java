// Stand-in for the platform's server directory (not in this repo): name, path and kind, JSON in the config store.
// A relative path is taken from the install (home) directory.
package com.esri.arcgis.carbon.admin.system;

import com.esri.arcgis.carbon.admin.util.PathFinder;
import com.esri.arcgis.carbon.common.JSONSerializable;

import java.io.File;

import org.json.JSONObject;

public class ServerDirectory implements JSONSerializable {
	private final String name;
	private final String path;
	private final ServerDirectoryType type;

	public ServerDirectory(String name, String path, ServerDirectoryType type) { this.name = name; this.path = path; this.type = type; }

	public static ServerDirectory fromJSON(JSONObject o) {
		return new ServerDirectory(o.getString("name"), o.getString("physicalPath"), ServerDirectoryType.valueOf(o.getString("directoryType")));
	}

	public JSONObject toJSON() { return new JSONObject().put("name", name).put("physicalPath", path).put("directoryType", type.name()); }

	@Override
	public String toString() { return toJSON().toString(); }

	public String getId() { return name; }
	public String getName() { return name; }
	public ServerDirectoryType getType() { return type; }

	public String getPath() {
		File f = new File(path);
		return f.isAbsolute() ? path : new File(PathFinder.getArcGISHomeDir(), path).getPath();
	}

	public String getDirectoryPath() { return getPath(); }
}
