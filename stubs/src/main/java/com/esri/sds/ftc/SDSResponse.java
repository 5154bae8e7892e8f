// Stand-in for the platform type com.esri.sds.ftc.SDSResponse (not in this repository): members as its callers in 001_rest use them.
package com.esri.sds.ftc;

import java.io.*;
import java.util.*;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.*;
import org.json.JSONObject;
import org.json.JSONArray;
import com.esri.sds.ftc.*;
import com.esri.sds.core.*;

public class SDSResponse {
    public String getAttName() { return null; }
    public long getContentLength() { return -1L; }
    public String getContentType() { return null; }
    public String getEtag() { return null; }
    public byte[] getResponseBytes() { return null; }
    public InputStream getResponseInputStream() { return null; }
    public boolean isCacheHint() { return false; }
    public boolean isCompressed() { return false; }
    public boolean isFeatureTile() { return false; }
    public boolean isModified() { return false; }
    public void setResponseBytes(byte[] a0) {  }
    public void setResponseBytes(Object a0) {  }
}
