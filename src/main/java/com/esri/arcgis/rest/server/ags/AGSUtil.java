/*
 * Finds the name of the object-ID field in a JSON array of field definitions.
 */
package com.esri.arcgis.rest.server.ags;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AGSUtil {

    public static String getObjectIdFieldName(JSONArray fields) {
        String objectIdFieldName = null;
        if (fields != null) {
            int fieldLen = fields.length();
            for (int i = 0; i < fieldLen; i++) {
                JSONObject field = fields.optJSONObject(i);
                // The first entry whose type matches esriFieldTypeOID, ignoring case, wins; the
                // result is null for a null array, no match, or a match without "name".
                if ((field != null) && field.optString("type", "").equalsIgnoreCase("esriFieldTypeOID")) {
                    objectIdFieldName = field.optString("name", null);
                    break;
                }
            }
        }
        return objectIdFieldName;
    }

    private AGSUtil() {

    }
}
