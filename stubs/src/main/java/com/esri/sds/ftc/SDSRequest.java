// Stand-in for the platform type com.esri.sds.ftc.SDSRequest (not in this repository): members as its callers in 001_rest use them.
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

public class SDSRequest {
    public void setCompressResponse(Boolean a0) {  }
    public void setCompressResponse(boolean a0) {  }
    public void setEtag(String a0) {  }
    public void setRequestProperties(JSONObject a0) {  }
}
