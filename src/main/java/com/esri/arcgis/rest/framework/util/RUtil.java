package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFactory;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the REST framework: strings, maps, JSON, URLs, cookies, headers and ETags.
 */
public final class RUtil {

  /**
   * Static and shared by every caller; setLogger can swap it at runtime, so read it through
   * logger() rather than caching it.
   */
  private static Logger logger = Logger.getLogger("com.esri.arcgis.rest");

  private RUtil() {
  }

  public static Logger logger() {
    return logger;
  }

  public static void setLogger(Logger newLogger) {
    // A null argument is ignored, so logger() never returns null.
    if (newLogger != null)
      logger = newLogger;
  }

  // ---- strings, arrays, collections

  public static boolean isEmptyString(String str) {
    // Whitespace-only text counts as empty, so "  " is treated like null here and in
    // nonEmptyString.
    return str == null || str.trim().length() == 0;
  }

  public static <T> boolean isEmptyArray(T[] arr) {
    return arr == null || arr.length == 0;
  }

  public static <T> boolean isEmptyCollection(Collection<T> coll) {
    return coll == null || coll.isEmpty();
  }

  public static boolean isEqualStrings(String a, String b, boolean ignoreCase) {
    // Two nulls are equal and one null is unequal, so callers can compare optional values without
    // checking for null first.
    if (a == null || b == null)
      return a == b;
    return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  /** @return a if it is not empty, else b */
  public static String nonEmptyString(String a, String b) {
    return isEmptyString(a) ? b : a;
  }

  public static boolean bool(String val, boolean defaultVal) {
    return ClientUtil.bool(val, defaultVal);
  }

  public static boolean bool(Boolean val, boolean defaultVal) {
    return ClientUtil.bool(val, defaultVal);
  }

  public static void throwNPEIfNull(Object object) {
    if (object == null)
      throw new NullPointerException();
  }

  public static String joinStrings(List<String> strings, String separator) {
    return strings == null ? "" : String.join(separator, strings);
  }

  public static boolean listContains(List<String> list, String str, boolean ignoreCase) {
    if (list == null)
      return false;
    for (String s : list)
      if (isEqualStrings(s, str, ignoreCase))
        return true;
    return false;
  }

  public static String getFilenameFromPath(String path) {
    if (path == null)
      return null;
    // Takes whichever separator comes last, so both Unix and Windows paths work; with no separator
    // idx is -1 and the whole string comes back.
    int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return path.substring(idx + 1);
  }

  public static String guessContentTypeFromName(String name) {
    if (name == null)
      return null;
    // The JDK's built-in table is tried first; the extensions below are fallbacks for types it
    // does not know, and anything still unknown becomes application/octet-stream.
    String ct = URLConnection.guessContentTypeFromName(name);
    if (ct == null) {
      String lower = name.toLowerCase();
      if (lower.endsWith(".json"))
        ct = "application/json";
      else if (lower.endsWith(".pbf"))
        ct = "application/x-protobuf";
      else if (lower.endsWith(".js"))
        ct = "application/javascript";
      else if (lower.endsWith(".css"))
        ct = "text/css";
      else
        ct = "application/octet-stream";
    }
    return ct;
  }

  public static void sleepWithoutException(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that sleep cleared, so code further up the stack can still see
      // that the thread was interrupted.
      Thread.currentThread().interrupt();
    }
  }

  /** A job id holds letters, digits, '_' and '-' only; anything else is an invalid URL (400). */
  public static boolean isValidJobId(String jobId) {
    // Never returns false: a bad id ends the request with a 400, so callers can use the call as a
    // guard. Null and "" both fail the pattern.
    if (jobId == null || !jobId.matches("[A-Za-z0-9_\\-]+"))
      throw new HttpException(400, "Invalid URL");
    return true;
  }

  // ---- maps and JSON

  /** toMap(key1, value1, key2, value2, ...) */
  @SuppressWarnings("unchecked")
  public static <K, V> Map<K, V> toMap(Object... keyValues) {
    Map<K, V> map = new LinkedHashMap<K, V>();
    // Pairs are read two at a time; with an odd count the last key has no value and is dropped, so
    // toMap("a", 1, "b") gives {a=1}.
    if (keyValues != null)
      for (int i = 0; i + 1 < keyValues.length; i += 2)
        map.put((K)keyValues[i], (V)keyValues[i + 1]);
    return map;
  }

  @SuppressWarnings("unchecked")
  public static <V> Map<String, V> toMap(JSONObject json) {
    return (Map<String, V>)(Map<String, ?>)convertJSONtoMap(json);
  }

  public static Map<String, Object> convertJSONtoMap(JSONObject json) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    // opt keeps JSON null as the library's null sentinel rather than Java null, and the
    // LinkedHashMap keeps the key order that keySet yields.
    if (json != null)
      for (String key : json.keySet())
        map.put(key, json.opt(key));
    return map;
  }

  public static Properties convertMapToProperties(Map<String, String> map) {
    Properties props = new Properties();
    if (map != null)
      for (Map.Entry<String, String> e : map.entrySet())
        if (e.getKey() != null && e.getValue() != null)
          props.setProperty(e.getKey(), e.getValue());
    return props;
  }

  /** A parameter value as JSON: object, array, or the string itself. */
  public static Object toJsonValue(String value) {
    if (value == null)
      return null;
    String v = value.trim();
    try {
      // Only text that starts with a brace or bracket is parsed; if parsing fails the exception is
      // swallowed and the untrimmed original string is returned.
      if (v.startsWith("{"))
        return new JSONObject(v);
      if (v.startsWith("["))
        return new JSONArray(v);
    } catch (Exception e) {
      // not JSON: keep the text
    }
    return value;
  }

  /** A JSON array text as is, or comma-separated values as a JSON array. */
  public static JSONArray csvToJsonArray(String csv) {
    JSONArray arr = new JSONArray();
    if (csv == null)
      return arr;
    String v = csv.trim();
    // A bracketed value is parsed as a whole, and a malformed array throws a JSONException here
    // instead of being split on commas.
    if (v.startsWith("["))
      return new JSONArray(v);
    // a geometry set {"geometryType":..,"geometries":[..]} stays one element
    if (v.startsWith("{"))
      return new JSONArray().put(new JSONObject(v));
    // "1, 2, 3" gives numbers, "Query,Data" strings
    for (String s : v.split(","))
      if (s.trim().length() > 0)
        arr.put(JSONObject.stringToValue(s.trim()));
    return arr;
  }

  public static List<String> fromStringJsonArray(JSONArray arr) {
    List<String> list = new ArrayList<String>();
    if (arr != null)
      for (int i = 0; i < arr.length(); i++)
        list.add(arr.optString(i));
    return list;
  }

  public static JSONObject successJson(boolean success) {
    return new JSONObject().put("success", success);
  }

  /** {"error":{"code":..,"subcode":..,"message":..,"details":[..]}} */
  public static JSONObject errorJson(HttpException he, RRequest rreq) {
    JSONObject error = new JSONObject();
    error.put("code", he.getErrorCode());
    // The subcode is left out when it is negative, which marks it as unset.
    if (he.getErrorSubCode() >= 0)
      error.put("subcode", he.getErrorSubCode());
    error.put("message", he.getMessage() == null ? "" : he.getMessage());
    JSONArray details = new JSONArray();
    if (rreq != null)
      for (String msg : rreq.getErrorMessages())
        details.put(msg);
    error.put("details", details);
    return new JSONObject().put("error", error);
  }

  public static JSONObject paramsToJson(HttpServletRequest req) {
    JSONObject json = new JSONObject();
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      String value = req.getParameter(name);
      // a JSON object value (updateDefinition={...}) is handed on as an object: callers read it with optJSONObject
      Object parsed = value;
      // Only object values are parsed; arrays and scalars stay as strings, and an unparsable brace
      // value is kept as its text.
      if (value != null && value.trim().startsWith("{"))
        try { parsed = new JSONObject(value); } catch (JSONException e) { parsed = value; }
      json.put(name, parsed);
    }
    return json;
  }

  public static JSONObject convertArcgisJSONToOrgJSON(Object arcgisJson) {
    return arcgisJson == null ? null : new JSONObject(arcgisJson.toString());
  }

  public static JSONArray convertArcgisJSONArrayToOrgJSONArray(Object arcgisJsonArray) {
    return arcgisJsonArray == null ? null : new JSONArray(arcgisJsonArray.toString());
  }

  public static com.esri.arcgis.discovery.json.JSONObject convertOrgJSONToArcgisJSON(JSONObject json) {
    if (json == null)
      return null;
    try {
      return new com.esri.arcgis.discovery.json.JSONObject(json.toString());
    } catch (Exception e) {
      // A failed conversion becomes a 400, on the view that the text came from the client.
      throw new HttpException(400, "Invalid JSON: " + e.getMessage(), e);
    }
  }

  /** Writes json, pretty for f=pjson, wrapped in the callback for JSONP when enabled. */
  public static void jsonObjectResponse(JSONObject json, HttpServletRequest req, HttpServletResponse res)
      throws IOException {
    // Both f=pjson and pretty=true switch on indented output, with two spaces per level.
    boolean pretty = "pjson".equalsIgnoreCase(getParamIgnoreCase("f", req))
        || "true".equalsIgnoreCase(getParamIgnoreCase("pretty", req));
    jsonBytesResponse((pretty ? json.toString(2) : json.toString()).getBytes(StandardCharsets.UTF_8), req, res);
  }

  public static void jsonBytesResponse(byte[] json, HttpServletRequest req, HttpServletResponse res)
      throws IOException {
    String callback = getParamIgnoreCase(RRequest.CALLBACK, req);
    byte[] body = json;
    if (!isEmptyString(callback) && RFactory.isCallbackFunctionsEnabled()) {
      // The pattern allows only ASCII letters, digits and _ $ . [ ], so script text cannot be
      // injected through the callback name.
      if (!callback.matches("[A-Za-z0-9_$.\\[\\]]+"))
        throw new HttpException(400, "Invalid callback function name");
      res.setContentType("text/javascript;charset=UTF-8");
      String prefix = callback + "(";
      // Because the callback is ASCII, its char length equals its UTF-8 byte length; the array is
      // sized as prefix + body + 2 for the closing ")" and ";".
      byte[] b = new byte[prefix.length() + json.length + 2];
      System.arraycopy(prefix.getBytes(StandardCharsets.UTF_8), 0, b, 0, prefix.length());
      System.arraycopy(json, 0, b, prefix.length(), json.length);
      b[b.length - 2] = ')';
      b[b.length - 1] = ';';
      body = b;
    } else {
      String f = getParamIgnoreCase("f", req);
      // For pjson the content type is text/plain, so a browser shows the indented text instead of
      // offering a download.
      res.setContentType(("pjson".equalsIgnoreCase(f) ? "text/plain" : "application/json") + ";charset=UTF-8");
    }
    res.getOutputStream().write(body);
  }

  // ---- URLs

  public static String encodeHtml(String s) {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      // Escapes the five characters that are special in HTML text and attributes; all other
      // characters pass through unchanged.
      switch (c) {
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '&': sb.append("&amp;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Encodes a URL path part: '/' stays (a service's folder/name), spaces become %20; callers pass false for query values. */
  public static String encodeUrl(String s) {
    return encodeUrl(s, true);
  }

  /** @param isPath true keeps '/' and encodes spaces as %20 */
  public static String encodeUrl(String s, boolean isPath) {
    if (s == null)
      return null;
    try {
      String enc = URLEncoder.encode(s, "UTF-8");
      // URLEncoder turns a space into "+" and "/" into "%2F"; path mode undoes both, so "my
      // folder/svc" becomes "my%20folder/svc". A literal "+" was already encoded as %2B, so only
      // spaces are affected.
      if (isPath)
        enc = enc.replace("+", "%20").replace("%2F", "/");
      return enc;
    } catch (UnsupportedEncodingException e) {
      return s;
    }
  }

  public static String decodeUrl(String s) {
    if (s == null)
      return null;
    try {
      // A literal "+" is turned into %2B first, so it decodes back to "+" and not to a space; any
      // decoding error returns the input unchanged.
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    } catch (Exception e) {
      return s;
    }
  }

  public static String absoluteBaseUrl(RRequest rreq) {
    return absoluteBaseUrl(rreq, false);
  }

  /**
   * scheme://host[:port] of the request, honouring X-Forwarded-Proto/Host (and, when asked,
   * X-Forwarded-New-Request-Context).
   */
  public static String absoluteBaseUrl(RRequest rreq, boolean checkNewRequestContext) {
    HttpServletRequest req = rreq.getRequest();
    // The new-request-context header is read only when asked for; otherwise, or when it is empty,
    // the plain request-context header is used.
    String ctxUrl = checkNewRequestContext ? req.getHeader("X-Forwarded-New-Request-Context") : null;
    if (isEmptyString(ctxUrl))
      ctxUrl = req.getHeader("X-Forwarded-Request-Context");
    if (!isEmptyString(ctxUrl)) {
      int idx = ctxUrl.indexOf("//");
      idx = ctxUrl.indexOf('/', idx + 2);
      return idx > 0 ? ctxUrl.substring(0, idx) : ctxUrl;
    }
    String fwdHost = req.getHeader("X-Forwarded-Host");
    if (!isEmptyString(fwdHost)) {
      String proto = nonEmptyString(req.getHeader("X-Forwarded-Proto"), req.getScheme());
      // Proxies append to X-Forwarded-Host as a comma list; the first entry is the host the client
      // used. Without X-Forwarded-Proto the scheme falls back to the request's own.
      return proto + "://" + fwdHost.split(",")[0].trim();
    }
    String scheme = req.getScheme();
    int port = req.getServerPort();
    // Ports 80 for http, 443 for https and any non-positive port are left out of the URL.
    boolean defaultPort = port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    return scheme + "://" + req.getServerName() + (defaultPort ? "" : ":" + port);
  }

  /** The REST root path (the context path, e.g. "/arcgis/rest"). */
  public static String baseUrl(RRequest rreq) {
    String cpath = rreq.getRequest().getContextPath();
    return cpath == null ? "" : cpath;
  }

  /** Whether the request is for the REST root or the services root. */
  public static boolean isBaseURL(RRequest rreq) {
    String uri = rreq.getRequest().getRequestURI();
    // Math.min keeps substring in range for a URI shorter than the context; trailing slashes are
    // stripped, so with context "/arcgis/rest" the URI "/arcgis/rest/services/" gives "/services"
    // and returns true.
    String rest = uri.substring(Math.min(uri.length(), baseUrl(rreq).length())).replaceAll("/+$", "");
    return rest.isEmpty() || rest.equalsIgnoreCase("/services");
  }

  public static String directoryFileUrl(RRequest rreq, String directoryName, String filePath) {
    return baseUrl(rreq) + "/" + RRequest.DIRECTORIES_TOKEN + "/" + directoryName
        + (isEmptyString(filePath) ? "" : "/" + encodeUrl(filePath, true));
  }

  /**
   * The host name of a URL, without port.
   *
   * @param buildURL true parses the URL with java.net.URL (null if it is malformed), false cuts the
   *        host out of the text
   */
  public static String getHostNameFromURL(String url, boolean buildURL) {
    if (!buildURL)
      return getHostNameFromURLString(url);
    try {
      String host = new java.net.URL(url).getHost();
      // An empty host is returned as null, just like a malformed URL.
      return isEmptyString(host) ? null : host;
    } catch (Exception e) {
      return null;
    }
  }

  /** Host name cut out of a URL string by text (scheme, user info, port and path dropped). */
  public static String getHostNameFromURLString(String url) {
    if (url == null)
      return null;
    String s = url;
    int idx = s.indexOf("//");
    // Without a scheme the text is taken as starting at the host.
    if (idx >= 0)
      s = s.substring(idx + 2);
    for (char c : new char[] { '/', '?', '#' }) {
      int i = s.indexOf(c);
      if (i >= 0)
        s = s.substring(0, i);
    }
    // Drops any user info: with no "@" lastIndexOf is -1 and the whole string is kept.
    s = s.substring(s.lastIndexOf('@') + 1);
    if (s.startsWith("["))
      return s.substring(0, s.indexOf(']') + 1);
    int colon = s.indexOf(':');
    return colon >= 0 ? s.substring(0, colon) : s;
  }

  public static String[] splitServiceName(String serviceName) {
    return ClientUtil.splitServiceName(serviceName);
  }

  /**
   * The key under which service clients cache a service ("featureserver:folder/name") or, with no
   * service, a folder ("folder:name").
   */
  public static String getCacheKey(String folderName, String serviceName, String serviceType) {
    if (isEmptyString(serviceName))
      return "folder:" + (isEmptyString(folderName) ? "/" : folderName);
    String name = isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName;
    // ("Hydro", "Rivers", "FeatureServer") gives "featureserver:Hydro/Rivers"; a null type leaves
    // an empty prefix, giving ":Hydro/Rivers".
    return (serviceType == null ? "" : serviceType.toLowerCase()) + ":" + name;
  }

  public static String getServiceCacheKey(String folderName, String serviceName, String serviceType) {
    return "service:" + getCacheKey(folderName, serviceName, serviceType);
  }

  // ---- headers, parameters, cookies

  public static String getHeaderIgnoreCase(String name, HttpServletRequest req) {
    // The exact name is tried first; the scan below runs only when that misses, and it tolerates a
    // container that returns null for header names.
    String value = req.getHeader(name);
    if (value != null)
      return value;
    Enumeration<String> names = req.getHeaderNames();
    while (names != null && names.hasMoreElements()) {
      String n = names.nextElement();
      if (n.equalsIgnoreCase(name))
        return req.getHeader(n);
    }
    return null;
  }

  public static String getParamIgnoreCase(String name, HttpServletRequest req) {
    // The exact name is tried first, so of two case variants the exact one wins; otherwise the
    // first match in enumeration order is used.
    String value = req.getParameter(name);
    if (value != null)
      return value;
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String n = names.nextElement();
      if (n.equalsIgnoreCase(name))
        return req.getParameter(n);
    }
    return null;
  }

  public static boolean isMultipartRequest(HttpServletRequest req) {
    String ct = req.getContentType();
    return "post".equalsIgnoreCase(req.getMethod()) && ct != null && ct.toLowerCase().startsWith("multipart/");
  }

  /** The token of the request: the token parameter, else the agstoken cookie. */
  public static String getTokenFromRequest(RRequest rreq) {
    String token = rreq.param("token");
    // A token parameter that is blank or whitespace falls back to the cookie.
    return isEmptyString(token) ? getCookie("agstoken", rreq.getRequest()) : token;
  }

  public static String getCookie(String name, HttpServletRequest req) {
    Cookie[] cookies = req.getCookies();
    if (cookies != null)
      for (Cookie c : cookies)
        if (name.equals(c.getName()))
          return c.getValue();
    return null;
  }

  public static void addCookie(String name, String value, int maxAgeSeconds, RRequest rreq) {
    Cookie cookie = new Cookie(name, value);
    // The path must match the one deleteCookie uses, or the browser keeps the old cookie instead
    // of replacing it.
    cookie.setPath(baseUrl(rreq));
    cookie.setMaxAge(maxAgeSeconds);
    cookie.setHttpOnly(true);
    rreq.getResponse().addCookie(cookie);
  }

  public static void deleteCookie(String name, RRequest rreq) {
    Cookie cookie = new Cookie(name, "");
    cookie.setPath(baseUrl(rreq));
    // Max age 0 tells the browser to drop the cookie; this works only because the path matches the
    // one addCookie set.
    cookie.setMaxAge(0);
    rreq.getResponse().addCookie(cookie);
  }

  /** Deletes the token cookie on the REST path and on the services path, where login set it. */
  public static void deleteAgsTokenCookie(String name, RRequest rreq) {
    deleteCookie(name, rreq);
    Cookie cookie = new Cookie(name, "");
    // Every "rest" in the path is replaced, so "/arcgis/rest" becomes "/arcgis/services".
    cookie.setPath(baseUrl(rreq).replace("rest", "services"));
    cookie.setMaxAge(0);
    rreq.getResponse().addCookie(cookie);
  }

  /** CORS: echoes an allowed Origin. */
  public static void processOriginHeader(HttpServletRequest req, HttpServletResponse res) {
    String origin = req.getHeader("Origin");
    // Origins that are not allowed get no CORS headers at all, so the browser blocks the
    // cross-origin read.
    if (isEmptyString(origin) || !RFactory.isOriginAllowed(origin))
      return;
    res.setHeader("Access-Control-Allow-Origin", origin);
    res.setHeader("Access-Control-Allow-Credentials", "true");
    // addHeader keeps any Vary values already set; the response depends on Origin, so caches must
    // not reuse it for another origin.
    res.addHeader("Vary", "Origin");
    if ("OPTIONS".equalsIgnoreCase(req.getMethod())) {
      // Preflight requests are answered by echoing back the headers the client asked for.
      res.setHeader("Access-Control-Allow-Methods", "GET, POST, HEAD, OPTIONS");
      String reqHeaders = req.getHeader("Access-Control-Request-Headers");
      if (!isEmptyString(reqHeaders))
        res.setHeader("Access-Control-Allow-Headers", reqHeaders);
    }
  }

  // ---- ETags

  public static String getQuotedETag(String etag) {
    // A value that already starts with a quote is left as it is, so quoting twice is harmless.
    if (etag == null || etag.startsWith("\""))
      return etag;
    return "\"" + etag + "\"";
  }

  public static String getUnQuotedETag(String etag) {
    if (etag == null)
      return null;
    String e = etag.trim();
    // The weak-validator prefix is removed first, so W/"abc" and "abc" both give abc.
    if (e.startsWith("W/"))
      e = e.substring(2);
    if (e.length() >= 2 && e.startsWith("\"") && e.endsWith("\""))
      e = e.substring(1, e.length() - 1);
    return e;
  }
}
