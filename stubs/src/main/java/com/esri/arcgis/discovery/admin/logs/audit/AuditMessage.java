// Stand-in for the platform type com.esri.arcgis.discovery.admin.logs.audit.AuditMessage (not in this repository): members as its callers in 001_rest use them.
package com.esri.arcgis.discovery.admin.logs.audit;

import java.io.*;
import java.util.*;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.*;
import org.json.JSONObject;
import org.json.JSONArray;

public class AuditMessage {
    public static AuditMessage newMessage(HttpServletRequest a0, String a1, String a2, Object a3, String a4, String a5, int a6, String a7, String a8) { return null; }
    public static AuditMessage newMessage(HttpServletRequest a0, String a1, String a2, String a3, Object a4, String a5, Object a6, String a7, String a8, String a9, String a10, int a11, String a12, String a13) { return null; }
    public void setData(String a0) {  }
}
