// Stand-in for com.esri.sds.core.RestAttachmentResource (platform code not in this repository): The hosted feature service engine is not run here. Members as the 001_rest callers use them.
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
    public SDSResponse describe(String a0, String a1, int a2, String a3, int a4, String a5, boolean a6, String a7, Integer a8, String a9) { throw new UnsupportedOperationException("The hosted feature service engine is not run here."); }
}
