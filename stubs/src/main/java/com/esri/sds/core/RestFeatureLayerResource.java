// Stand-in for com.esri.sds.core.RestFeatureLayerResource (platform code not in this repository): The hosted feature service engine is not rebuilt: each member, in the form the part 001 callers use it, answers from the service's store in the site directory (HostedFeatureStore).
package com.esri.sds.core;

import java.io.*;
import java.util.*;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.*;
import org.json.JSONObject;
import org.json.JSONArray;
import com.esri.sds.ftc.*;
import com.esri.sds.core.*;

public class RestFeatureLayerResource {
    public SDSResponse addFeatures(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, boolean a8) throws Exception { return SDSResponse.json(HostedFeatureStore.of(a2).applyEdits(a3, a7, "", "", a8, false).put("updateResults", (Object) null).put("deleteResults", (Object) null)); }
    public String append(String a0, String a1, int a2, String a3, boolean a4, String a5, String a6, String a7, String a8, String a9, String a10, boolean a11, boolean a12, boolean a13, boolean a14, boolean a15, boolean a16, boolean a17, String a18, String a19, String a20, String a21, String a22, String a23, String a24, String a25, String a26, String a27, String a28, boolean a29, boolean a30, boolean a31) throws Exception { return HostedFeatureStore.of(a1).append(a2, HostedFeatureStore.appendSource(a9, a22), a8, a11, a21, a29).toString(); }
    public SDSResponse applyEdits(String a0, String a1, int a2, String a3, boolean a4, String a5, String a6, String a7, String a8, String a9, String a10, String a11, String a12, boolean a13, boolean a14, boolean a15, boolean a16, boolean a17) throws Exception { JSONObject r = HostedFeatureStore.of(a1).applyEdits(a2, a7, a8, a9, a13, a14); return SDSResponse.json(a16 ? HostedFeatureStore.of(a1).job(a6, a1, r) : r); }
    public SDSResponse calculate(String a0, String a1, int a2, String a3, boolean a4, String a5, String a6, String a7, String a8, boolean a9) throws Exception { return SDSResponse.json(HostedFeatureStore.of(a1).calculate(a2, a7, a8)); }
    public static SDSResponse contingentValues(String a0, String a1, int a2, String a3) throws Exception { return SDSResponse.json(HostedFeatureStore.of(a1).contingentValues(a2, "", "")); }
    public SDSResponse deleteFeatures(String a0, String a1, int a2, String a3, boolean a4, String a5, String a6, String a7, String a8, String a9, String a10, String a11, String a12, boolean a13, boolean a14, boolean a15, boolean a16) throws Exception { JSONObject r = HostedFeatureStore.of(a1).deleteWhere(a2, new JSONObject().put("objectIds", a7).put("where", a9).put("geometry", a10).put("spatialRel", a12)); r.remove("addResults"); r.remove("updateResults"); return SDSResponse.json(a15 ? HostedFeatureStore.of(a1).job(a6, a1, r) : r); }
    public JSONObject describe(String a0, String a1, int a2, boolean a3) throws Exception { return HostedFeatureStore.of(a1).layer(a2); }
    public static SDSResponse fieldGroups(String a0, String a1, int a2, String a3) throws Exception { JSONArray g = HostedFeatureStore.of(a1).layer(a2).optJSONArray("fieldGroups"); return SDSResponse.json(new JSONObject().put("fieldGroups", g == null ? new JSONArray() : g)); }
    public String generateRenderer(String a0, String a1, int a2, String a3, String a4, String a5, String a6, boolean a7) throws Exception { return HostedFeatureStore.of(a1).renderer(a2, a4, a5).toString(); }
    public SDSResponse getEstimates(String a0, String a1, String a2, int a3) throws Exception { return SDSResponse.json(HostedFeatureStore.of(a1).estimates(a3)); }
    public static String getLayerMetadata(String a0, String a1, int a2) throws Exception { return HostedFeatureStore.of(a1).layerMetadata(a2); }
    public SDSResponse query(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).query(p.getInt("layerId"), p)); }
    public SDSResponse queryAnalytic(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).queryAnalytic(p.getInt("layerId"), p)); }
    public SDSResponse queryAttachments(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).queryAttachments(p.getInt("layerId"), p)); }
    public SDSResponse queryBins(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).queryBins(p.getInt("layerId"), p)); }
    public SDSResponse queryDateBins(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).queryDateBins(p.getInt("layerId"), p)); }
    public SDSResponse queryRelatedRecords(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).queryRelated(p.getInt("layerId"), p)); }
    public SDSResponse queryTopFeatures(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).queryTop(p.getInt("layerId"), p)); }
    public String sources(String a0, String a1, String a2, int a3) throws Exception { return HostedFeatureStore.of(a2).sources(a1, a3).toString(); }
    public SDSResponse updateFeatures(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, boolean a8, boolean a9) throws Exception { JSONObject r = HostedFeatureStore.of(a2).applyEdits(a3, "", a7, "", a9, false); r.remove("addResults"); r.remove("deleteResults"); return SDSResponse.json(r); }
    public JSONObject updateLayerMetadata(String a0, String a1, int a2, String a3, String a4, boolean a5) throws Exception { JSONObject r = HostedFeatureStore.of(a1).updateLayerMetadata(a2, a4); return a5 ? HostedFeatureStore.of(a1).job(a3, a1, r) : r; }
    public String validate(String a0, String a1, int a2, String a3, String a4) throws Exception { JSONObject layer = HostedFeatureStore.of(a1).layer(a2); try { HostedFeatureStore.matches(new JSONObject(), a3, HostedFeatureStore.fieldNames(layer)); return new JSONObject().put("isValidSQL", true).put("validationErrors", new JSONArray()).toString(); } catch (IllegalArgumentException e) { return new JSONObject().put("isValidSQL", false).put("validationErrors", new JSONArray().put(new JSONObject().put("errorCode", 400).put("description", e.getMessage()))).toString(); } }
    public String views(String a0, String a1, String a2, int a3) throws Exception { return HostedFeatureStore.of(a2).views(a1, a3).toString(); }
}
