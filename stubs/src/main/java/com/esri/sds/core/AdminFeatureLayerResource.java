// Stand-in for com.esri.sds.core.AdminFeatureLayerResource (platform code not in this repository): The hosted feature service engine is not rebuilt: describeLayer, truncate and the definition changes (add, delete, update; each after the admin token check) answer from the service's store in the site directory (HostedFeatureStore).
package com.esri.sds.core;

import com.esri.arcgis.discovery.admin.security.AdminTokenCheck;
import java.io.*;
import java.util.*;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.*;
import org.json.JSONObject;
import org.json.JSONArray;
import com.esri.sds.ftc.*;
import com.esri.sds.core.*;

public class AdminFeatureLayerResource {
    public JSONObject addToDefinition(String a0, String a1, String a2, String a3, String a4, boolean a5, String a6, boolean a7, String a8, String a9, Integer a10, JSONObject a11, String a12) throws Exception { JSONObject refused = AdminTokenCheck.refusal(a2, a1); if (refused != null) return refused; return HostedFeatureStore.of(a9).updateLayer(a10, a11, "add"); }
    public JSONObject deleteFromDefinition(String a0, String a1, String a2, String a3, String a4, boolean a5, String a6, boolean a7, String a8, String a9, Integer a10, JSONObject a11, String a12) throws Exception { JSONObject refused = AdminTokenCheck.refusal(a2, a1); if (refused != null) return refused; return HostedFeatureStore.of(a9).updateLayer(a10, a11, "delete"); }
    public JSONObject describeLayer(String a0, String a1, int a2) throws Exception { return HostedFeatureStore.of(a1).layer(a2); }
    public JSONObject truncate(String a0, String a1, String a2, Integer a3, boolean a4, boolean a5, String a6) throws Exception { return HostedFeatureStore.of(a1).truncate(a3, a4); }
    public JSONObject updateDefinition(String a0, String a1, String a2, String a3, String a4, boolean a5, String a6, boolean a7, String a8, String a9, Integer a10, JSONObject a11, String a12) throws Exception { JSONObject refused = AdminTokenCheck.refusal(a2, a1); if (refused != null) return refused; return HostedFeatureStore.of(a9).updateLayer(a10, a11, "update"); }
}
