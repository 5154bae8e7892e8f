// Stand-in for the platform type com.esri.arcgis.discovery.admin.services.kgs.KGSServiceProvider (not in this repository): members as its callers in 001_rest use them.
package com.esri.arcgis.discovery.admin.services.kgs;

import java.io.*;
import java.util.*;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.*;
import org.json.JSONObject;
import org.json.JSONArray;

public class KGSServiceProvider {
    public static KGSDatasourceManager getKgsDatasourceManager() { return null; }
    public static KGSServiceManager getKgsServiceManager() { return null; }
}
