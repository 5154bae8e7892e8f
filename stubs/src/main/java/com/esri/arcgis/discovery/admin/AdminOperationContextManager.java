// Stand-in for the platform type com.esri.arcgis.discovery.admin.AdminOperationContextManager (not in this repository): members as its callers in 001_rest use them.
package com.esri.arcgis.discovery.admin;

import java.io.*;
import java.util.*;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.*;
import org.json.JSONObject;
import org.json.JSONArray;

public class AdminOperationContextManager {
    public static void registerContext(AdminOperationContext a0) {  }
    public static void unregisterContext() {  }
}
