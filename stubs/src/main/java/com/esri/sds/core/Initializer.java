// Stand-in for the platform type com.esri.sds.core.Initializer (not in this repository): members as its callers in 001_rest use them.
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

public class Initializer {
    public static Object getService(String a0, String a1) { return null; }
}
