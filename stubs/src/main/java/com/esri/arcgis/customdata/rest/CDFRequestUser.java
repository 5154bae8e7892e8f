// Stand-in for the user identity sent to a custom-data provider (com.esri.arcgis.customdata.rest.CDFRequestUser, platform code not in this repository).
package com.esri.arcgis.customdata.rest;



import org.json.JSONArray;
import org.json.JSONObject;

public class CDFRequestUser {
    private final JSONObject json;
    private CDFRequestUser(JSONObject j) { json = j; }
    public JSONObject toJSON() { return json; }
    public static class Builder {
        private final JSONObject j = new JSONObject();
        public Builder username(String v) { j.put("username", v); return this; }
        public Builder id(String v) { j.put("id", v); return this; }
        public Builder orgId(String v) { j.put("orgId", v); return this; }
        public Builder role(String v) { j.put("role", v); return this; }
        public Builder roleId(String v) { j.put("roleId", v); return this; }
        public Builder privileges(JSONArray v) { j.put("privileges", v); return this; }
        public Builder serverUserRoles(JSONArray v) { j.put("serverUserRoles", v); return this; }
        public CDFRequestUser build() { return new CDFRequestUser(j); }
    }
}
