// Stand-in for the platform type com.esri.arcgis.discovery.security.manager.StreamManager (not in this repository): members as its callers in part 001 use them.
package com.esri.arcgis.discovery.security.manager;

import java.io.*;
import java.util.*;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.*;
import org.json.JSONObject;
import org.json.JSONArray;

public class StreamManager {
    public boolean awaitIfMergeInProgress(String a0, long a1, Object a2) { return false; }
    public boolean isStreamRequest(HttpServletRequest a0) { return false; }
    public String isStreamResponse(HttpServletRequest a0) { return null; }
    public void readFromRequest(String a0, HttpServletRequest a1) {  }
    public void writeToResponse(String a0, HttpServletResponse a1) {  }
}
