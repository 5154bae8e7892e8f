// Stand-in for com.esri.sds.core.Initializer (platform code not in this repository): The hosted feature service engine is not run here. Members as the 001_rest callers use them.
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
    /** The service object handed to the admin layer handlers: here its name, by which the handlers find the service. */
    public static Object getService(String a0, String a1) { return a1; }
}
