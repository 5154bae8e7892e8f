// Stand-in for com.esri.sds.core.RestFeatureResource (platform code not in this repository): The hosted feature service engine is not run here. Members as the 001_rest callers use them.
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

public class RestFeatureResource {
    public SDSResponse addAttachment(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, Object a8, Object a9, InputStream a10, String a11, String a12) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse deleteAttachments(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, String a8, boolean a9) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse describeFeature(String a0, String a1, int a2, String a3, String a4, boolean a5, String a6, String a7) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public String listAttachments(String a0, String a1, int a2, String a3, String a4, boolean a5, boolean a6) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
    public SDSResponse updateAttachment(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, int a8, Object a9, Object a10, InputStream a11, String a12, String a13) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
}
