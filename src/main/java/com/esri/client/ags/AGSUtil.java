package com.esri.client.ags;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public final class AGSUtil {

    /**
     * Get objectIdField Name by parsing a JSONArray of required "fields" property of layerDescription.
     *
     * @param fields layerDescription "fields" required property
     * @return objectIdField Name
     */
    public static String getObjectIdFieldName(JSONArray fields) {
        // A null array gives null, the same result as finding no OID field.
        if (fields == null)
            return null;
        int fieldLen = fields.length();
        for (int i = 0; i < fieldLen; i++) {
            JSONObject field = fields.optJSONObject(i);
            // The type must equal "esriFieldTypeOID" exactly, including case. Entries that are not
            // objects are skipped, and the first match wins.
            if (field != null && field.optString("type", "").equals("esriFieldTypeOID")) {
                // If the OID field has no "name", null is returned.
                return field.optString("name", null);
            }
        }
        return null;
    }

    private AGSUtil() {

    }

}
