// Stand-in for com.esri.sds.core.AdminFeatureServiceResource (platform code not in this repository): The hosted feature service engine is not rebuilt: each member, in the form the part 001 callers use it, answers from the service's store in the site directory (HostedFeatureStore).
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

/**
 * Every member hands its request to the `HostedFeatureStore` of the service named by one of its
 * string arguments. The four definition changes and the change-log cleanup first call
 * `AdminTokenCheck.refusal` with the third and second arguments, and return its answer instead
 * whenever that is not null.
 */
public class AdminFeatureServiceResource {
    public JSONObject addToDefinition(String a0, String a1, String a2, String a3, String a4, String a5, boolean a6, String a7, String a8, boolean a9, String a10, String a11, JSONObject a12) throws Exception { JSONObject refused = AdminTokenCheck.refusal(a2, a1); if (refused != null) return refused; return HostedFeatureStore.of(a11).addToService(a12); }
    public JSONObject cleanupChangeTracking(String a0, String a1, String a2, String a3, String a4, String a5, boolean a6, String a7, String a8, boolean a9, String a10, String a11, String a12, Long a13, String a14, Long a15, Integer a16) throws Exception { JSONObject refused = AdminTokenCheck.refusal(a2, a1); if (refused != null) return refused; return HostedFeatureStore.of(a11).cleanupChanges(a12, a13, a14, a15); }
    public JSONObject deleteFromDefinition(String a0, String a1, String a2, String a3, String a4, String a5, boolean a6, String a7, boolean a8, String a9, String a10, JSONObject a11) throws Exception { JSONObject refused = AdminTokenCheck.refusal(a2, a1); if (refused != null) return refused; return HostedFeatureStore.of(a10).deleteFromService(a11); }
    public JSONObject describe(String a0, String a1) throws Exception { return HostedFeatureStore.of(a1).definition(); }
    public JSONObject generateMapServiceDefinition(String a0, String a1) throws Exception { return HostedFeatureStore.of(a1).mapServiceDefinition(); }
    public JSONObject updateDefinition(String a0, String a1, String a2, String a3, String a4, String a5, boolean a6, String a7, boolean a8, String a9, String a10, JSONObject a11) throws Exception { JSONObject refused = AdminTokenCheck.refusal(a2, a1); if (refused != null) return refused; return HostedFeatureStore.of(a10).updateService(a11); }
}
