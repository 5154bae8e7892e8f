// Stand-in for com.esri.sds.core.RestLODResource (platform code not in this repository): the hosted feature service engine is not rebuilt: a layer's levels of detail are computed from its stored features (HostedFeatureStore.lod).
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

public class RestLODResource {
    public String describe(String a0, String a1, int a2, String a3) throws Exception { return HostedFeatureStore.of(a1).lod(a2).toString(); }
}
