// Stand-in for the platform service status (com.esri.arcgis.discovery.admin.Status, platform code not in this repository).
package com.esri.arcgis.discovery.admin;



import com.esri.arcgis.discovery.json.JSONObject;

public class Status {
    private final State configuredState, realTimeState;
    public Status(State configuredState, State realTimeState) { this.configuredState = configuredState; this.realTimeState = realTimeState; }
    public State getConfiguredState() { return configuredState; }
    public State getRealTimeState() { return realTimeState; }
    public static JSONObject toJSON(Status s) {
        JSONObject j = new JSONObject();
        j.put("configuredState", s.configuredState.name());
        j.put("realTimeState", s.realTimeState.name());
        return j;
    }
}
