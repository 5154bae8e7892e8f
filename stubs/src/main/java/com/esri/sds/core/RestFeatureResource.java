// Stand-in for com.esri.sds.core.RestFeatureResource (platform code not in this repository): The hosted feature service engine is not rebuilt: the members as the part 001 callers use them answer from the service's store in the site directory (HostedFeatureStore); the others end in an error naming the missing engine.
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
    public SDSResponse addAttachment(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, Object a8, Object a9, InputStream a10, String a11, String a12) throws Exception { return SDSResponse.json(new JSONObject().put("addAttachmentResult", HostedFeatureStore.of(a2).putAttachment(a3, a7, null, (String) a8, (String) a9, a10, a12))); }
    public SDSResponse deleteAttachments(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, String a8, boolean a9) throws Exception { return SDSResponse.json(new JSONObject().put("deleteAttachmentResults", HostedFeatureStore.of(a2).deleteAttachments(a3, a7, a8))); }
    public SDSResponse describeFeature(String a0, String a1, int a2, String a3, String a4, boolean a5, String a6, String a7) throws Exception { return SDSResponse.json(HostedFeatureStore.of(a1).feature(a2, a3)); }
    public String listAttachments(String a0, String a1, int a2, String a3, String a4, boolean a5, boolean a6) throws Exception { return HostedFeatureStore.of(a1).listAttachments(a2, a3).toString(); }
    public SDSResponse updateAttachment(String a0, String a1, String a2, int a3, String a4, boolean a5, String a6, String a7, int a8, Object a9, Object a10, InputStream a11, String a12, String a13) throws Exception { return SDSResponse.json(new JSONObject().put("updateAttachmentResult", HostedFeatureStore.of(a2).putAttachment(a3, a7, a8, (String) a9, (String) a10, a11, a13))); }
}
