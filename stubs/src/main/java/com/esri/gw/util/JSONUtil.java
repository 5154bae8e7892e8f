// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): writes a JSON response.
package com.esri.gw.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.esri.gw.util.json.JSONObject;

public class JSONUtil {
    public static void jsonObjectResponse(JSONObject json, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        response.setContentType("application/json");
        response.getWriter().write(json.toString());
    }
}
