// Stand-in for com.esri.sds.core.RestFeatureLayerResource (platform code not in this repository): The hosted feature service engine is not run here. Members as the 001_rest callers use them.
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
    public SDSResponse addFeatures(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, boolean a8) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String append(String a0, String a1, int a2, String a3, boolean a4, String a5, String a6, String a7, String a8, String a9, String a10, boolean a11, boolean a12, boolean a13, boolean a14, boolean a15, boolean a16, boolean a17, String a18, String a19, String a20, String a21, String a22, String a23, String a24, String a25, String a26, String a27, String a28, boolean a29, boolean a30, boolean a31) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse applyEdits(String a0, String a1, int a2, String a3, boolean a4, String a5, String a6, String a7, String a8, String a9, String a10, String a11, String a12, boolean a13, boolean a14, boolean a15, boolean a16, boolean a17) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse calculate(String a0, String a1, int a2, String a3, boolean a4, String a5, String a6, String a7, String a8, boolean a9) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public static SDSResponse contingentValues(String a0, String a1, int a2, String a3) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse deleteFeatures(String a0, String a1, int a2, String a3, boolean a4, String a5, String a6, String a7, String a8, String a9, String a10, String a11, String a12, boolean a13, boolean a14, boolean a15, boolean a16) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public JSONObject describe(String a0, String a1, int a2, boolean a3) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public static SDSResponse fieldGroups(String a0, String a1, int a2, String a3) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String generateRenderer(String a0, String a1, int a2, String a3, String a4, String a5, String a6, boolean a7) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse getEstimates(String a0, String a1, String a2, int a3) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public static String getLayerMetadata(String a0, String a1, int a2) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse query(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse queryAnalytic(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse queryAttachments(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse queryBins(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse queryDateBins(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse queryRelatedRecords(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse queryTopFeatures(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String sources(String a0, String a1, String a2, int a3) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse updateFeatures(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, boolean a8, boolean a9) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public JSONObject updateLayerMetadata(String a0, String a1, int a2, String a3, String a4, boolean a5) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String validate(String a0, String a1, int a2, String a3, String a4) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String views(String a0, String a1, String a2, int a3) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
}
