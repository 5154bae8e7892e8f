// Stand-in for com.esri.sds.core.RestFeatureServiceReplicaResource (platform code not in this repository): The hosted feature service engine is not rebuilt: the members as the part 001 callers use them answer from the service's store in the site directory (HostedFeatureStore); the others end in an error naming the missing engine.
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

public class RestFeatureServiceReplicaResource {
    public String describe(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, Object a7, Object a8, Object a9, String a10, boolean a11, String a12) throws Exception { return HostedFeatureStore.of(a1).replica(a12).toString(); }
    public String unregister(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, Object a7, Object a8, Object a9, String a10, boolean a11, String a12) throws Exception { return HostedFeatureStore.of(a1).unregisterReplica(a12).toString(); }
}
