// Stand-in for the platform type com.esri.sds.core.RestFeatureServiceReplicaResource (not in this repository): members as its callers in 001_rest use them.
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
    public String describe(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, Object a7, Object a8, Object a9, String a10, boolean a11, String a12) { return null; }
    public String unregister(String a0, String a1, String a2, boolean a3, String a4, String a5, String a6, Object a7, Object a8, Object a9, String a10, boolean a11, String a12) { return null; }
}
