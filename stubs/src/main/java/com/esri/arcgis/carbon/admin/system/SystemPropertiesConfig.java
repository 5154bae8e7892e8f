// Stand-in for the platform's system properties (not in this repo): a JSON object.
package com.esri.arcgis.carbon.admin.system;

import com.esri.arcgis.carbon.common.JSONSerializable;

import org.json.JSONObject;

public class SystemPropertiesConfig extends JSONObject implements JSONSerializable {
	public SystemPropertiesConfig() { super(); }

	public SystemPropertiesConfig(String json) { super(json); }

	public JSONObject toJSON() { return new JSONObject(toString()); }
}
