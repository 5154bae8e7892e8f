// Stand-in for the platform's JSON contract (not in this repo).
package com.esri.arcgis.carbon.common;

import org.json.JSONObject;

public interface JSONSerializable {
	JSONObject toJSON();
}
