// Stand-in for com.esri.sds.core.RestAttachmentResource (platform code not in this repository): The hosted feature service engine is not rebuilt: the members as the part 001 callers use them answer from the service's store in the site directory (HostedFeatureStore); the others end in an error naming the missing engine.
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

public class RestAttachmentResource {
    public SDSResponse describe(String a0, String a1, int a2, String a3, int a4, String a5, boolean a6, String a7, Integer a8, String a9) throws Exception { Object[] a = HostedFeatureStore.of(a1).attachment(a2, a3, a4); JSONObject info = (JSONObject) a[0]; if ("json".equalsIgnoreCase(a9) || "pjson".equalsIgnoreCase(a9)) return SDSResponse.json(info); SDSResponse r = new SDSResponse(); r.setResponseBytes(java.nio.file.Files.readAllBytes(((File) a[1]).toPath())); r.setContentType(info.getString("contentType")); r.setAttName(info.getString("name")); return r; }
}
