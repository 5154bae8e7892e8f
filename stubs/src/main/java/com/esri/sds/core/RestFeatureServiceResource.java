// Stand-in for com.esri.sds.core.RestFeatureServiceResource (platform code not in this repository): The hosted feature service engine is not rebuilt: each member, in the form the part 001 callers use it, answers from the service's store in the site directory (HostedFeatureStore).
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

public class RestFeatureServiceResource {
    public String append(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, String a7, String a8, String a9, boolean a10, boolean a11, String a12, String a13, String a14, String a15, String a16, String a17, boolean a18, boolean a19, boolean a20) throws Exception { return new JSONObject().put("layerEditResults", HostedFeatureStore.of(a1).append(HostedFeatureStore.appendSource(a9, a12), a6, a7, a10, a18)).toString(); }
    public SDSResponse applyEdits(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, String a7, String a8, boolean a9, boolean a10, boolean a11, boolean a12, boolean a13) throws Exception { JSONArray r = HostedFeatureStore.of(a1).applyEdits(a6, a9, a10); return SDSResponse.json(a12 ? HostedFeatureStore.of(a1).job(a5, a1, new JSONObject().put("edits", r)) : new JSONObject().put("layerEditResults", r)); }
    public String createReplica(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, String a7, Object a8, Object a9, Object a10, String a11, boolean a12, String a13, String a14, String a15, String a16, String a17, String a18, String a19, String a20, boolean a21, boolean a22, boolean a23, String a24, String a25, String a26, String a27, String a28, String a29) throws Exception { JSONObject r = HostedFeatureStore.of(a1).createReplica(a13, a14, a15, a16); return (a23 ? HostedFeatureStore.of(a1).job(a11, a1, r) : r).toString(); }
    public SDSResponse describe(String a0, String a1, String a2) throws Exception { return SDSResponse.json(HostedFeatureStore.of(a1).describe()); }
    public SDSResponse extractChanges(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).extractChanges(p)); }
    public SDSResponse getEstimates(String a0, String a1, String a2, String a3) throws Exception { return SDSResponse.json(new JSONObject().put("layers", HostedFeatureStore.of(a1).estimates(a3))); }
    public JSONObject layers(String a0, String a1) throws Exception { return HostedFeatureStore.of(a1).layers(); }
    public String listReplicas(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, Object a7, Object a8, Object a9, String a10, boolean a11) throws Exception { return HostedFeatureStore.of(a1).replicaList().toString(); }
    public String query(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, String a7, String a8, String a9, String a10, String a11, boolean a12, String a13, boolean a14, boolean a15, boolean a16, boolean a17, boolean a18, String a19) throws Exception { return HostedFeatureStore.of(a1).queryService(new JSONObject().put("layerDefs", a5).put("geometry", a6).put("spatialRel", a9).put("returnGeometry", a12).put("returnIdsOnly", a14).put("returnCountOnly", a16)).toString(); }
    public SDSResponse queryContingentValues(SDSRequest a0) throws Exception { JSONObject p = a0.getRequestProperties(); return SDSResponse.json(HostedFeatureStore.of(p.getString("featureServiceName")).queryContingentValues(p)); }
    public String relationships(String a0, String a1, String a2) throws Exception { JSONArray r = HostedFeatureStore.of(a1).definition().optJSONArray("relationships"); return new JSONObject().put("relationships", r == null ? new JSONArray() : r).toString(); }
    public SDSResponse serverGen(SDSRequest a0) throws Exception { return SDSResponse.json(HostedFeatureStore.of(a0.getRequestProperties().getString("featureServiceName")).serverGens()); }
    public String sources(String a0, String a1, String a2, String a3, boolean a4) throws Exception { return HostedFeatureStore.of(a2).sources(a1, null).toString(); }
    public String synchronizeReplica(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, Object a7, Object a8, Object a9, String a10, String a11, boolean a12, String a13, String a14, String a15, String a16, boolean a17, boolean a18, String a19, boolean a20, boolean a21, String a22, String a23, Object a24, String a25, String a26, boolean a27) throws Exception { return HostedFeatureStore.of(a1).synchronizeReplica(a13, a19, a27).toString(); }
    public String views(String a0, String a1, String a2, String a3, boolean a4) throws Exception { return HostedFeatureStore.of(a2).views(a1, null).toString(); }
}
