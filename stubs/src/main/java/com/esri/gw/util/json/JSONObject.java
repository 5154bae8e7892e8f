// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): its JSON object (on org.json).
package com.esri.gw.util.json;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
    }

    public JSONObject(String json) {
        super(json);
    }
}
