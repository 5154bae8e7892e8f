// Stand-in for the platform type com.esri.arcgis.discovery.admin.services.sds.SDSDatasourceManager (not in this repository): members as its callers in 001_rest use them.
package com.esri.arcgis.discovery.admin.services.sds;

import java.io.*;
import java.util.*;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.*;
import org.json.JSONObject;
import org.json.JSONArray;

public class SDSDatasourceManager {
    public static Object refreshDatasource(String a0, String a1) { return null; }
    public void refreshDatasources(String a0) {  }
}
