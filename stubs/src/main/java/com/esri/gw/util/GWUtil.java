// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): request and JSON helpers.
package com.esri.gw.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import com.esri.gw.util.json.JSONObject;

public class GWUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String getParamIgnoreCase(String name, HttpServletRequest request) {
        for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
            String p = e.nextElement();
            if (p.equalsIgnoreCase(name))
                return request.getParameter(p);
        }
        return null;
    }

    public static JSONObject successJson(boolean success, String message) {
        JSONObject o = new JSONObject();
        o.put("success", success);
        if (message != null)
            o.put("message", message);
        return o;
    }
}
