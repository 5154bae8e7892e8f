// Stand-in for com.esri.sds.core.RestFeatureServiceResource (platform code not in this repository): The hosted feature service engine is not run here. Members as the 001_rest callers use them.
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
    public String append(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, String a7, String a8, String a9, boolean a10, boolean a11, String a12, String a13, String a14, String a15, String a16, String a17, boolean a18, boolean a19, boolean a20) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse applyEdits(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, String a7, String a8, boolean a9, boolean a10, boolean a11, boolean a12, boolean a13) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String createReplica(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, String a7, Object a8, Object a9, Object a10, String a11, boolean a12, String a13, String a14, String a15, String a16, String a17, String a18, String a19, String a20, boolean a21, boolean a22, boolean a23, String a24, String a25, String a26, String a27, String a28, String a29) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse describe(String a0, String a1, String a2) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse extractChanges(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse getEstimates(String a0, String a1, String a2, String a3) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public JSONObject layers(String a0, String a1) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String listReplicas(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, Object a7, Object a8, Object a9, String a10, boolean a11) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String query(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, String a7, String a8, String a9, String a10, String a11, boolean a12, String a13, boolean a14, boolean a15, boolean a16, boolean a17, boolean a18, String a19) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse queryContingentValues(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String relationships(String a0, String a1, String a2) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse serverGen(SDSRequest a0) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String sources(String a0, String a1, String a2, String a3, boolean a4) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String synchronizeReplica(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, Object a7, Object a8, Object a9, String a10, String a11, boolean a12, String a13, String a14, String a15, String a16, boolean a17, boolean a18, String a19, boolean a20, boolean a21, String a22, String a23, Object a24, String a25, String a26, boolean a27) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String views(String a0, String a1, String a2, String a3, boolean a4) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
}
