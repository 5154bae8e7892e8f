// Stand-in for com.esri.sds.core.Initializer (platform code not in this repository): the hosted feature service engine is not rebuilt; getService hands the service name on as the service object.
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
