/*
 * Renders a parsed JSON resource as an HTML fragment, writing straight to the given Writer. The
 * public resourceHtml walks an object's keys and sends each value down one of several paths.
 * Spatial references get a short one-line form, and objects shaped like geometries (point,
 * polyline, polygon, extent, multipoint) get a summary view. Arrays get a counted list, any other
 * nested object recurses, and scalars go through simpleValue. A non-null schema is passed only at
 * the top level: there it adds wider spacing and can turn arrays named as collection resources
 * into child links, while every nested call passes null.
 */
package com.esri.client.app.exts;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.util.ClientUtil;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class ExtUtil {
    /**
     * Keys are written in the order the object's key iterator gives them, and each key and scalar
     * is HTML-encoded before output.
     */
    public static void resourceHtml(JSONObject jobj, JSONObject schema, String resourceUrl, Writer out) throws IOException{
        // A null object still writes a visible placeholder and line break, so the caller's layout
        // keeps its spacing.
        if (jobj == null) {
            out.write("N/A");
            // With a schema (top level) entries are separated by a double break; nested calls with
            // a null schema use a single one.
            out.write(schema == null ? "<br/>" : "<br/><br/>");
            return;
        }

        Iterator<String> iterator = jobj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object elem = jobj.opt(key);
            out.append("\n<b>"+RUtil.encodeHtml(key)+"</b>: ");

            if (ClientUtil.isJSONNull(elem)) {
                out.write("N/A");
                out.write(schema == null ? "<br/>" : "<br/><br/>");
            } else if (elem instanceof JSONObject) {
                JSONObject json = (JSONObject) elem;

                // An object carrying either wkid or wkt is treated as a spatial reference and
                // shown inline instead of as a nested list.
                if (json.has("wkid") || json.has("wkt")) {
                    srHtml(json, out);
                    out.write("<br/>");
                } else {
                    out.write("<ul>");
                    // isWellKnownJsonObject writes its own output when it returns true, so the
                    // generic recursion runs only for objects it did not recognize.
                    if (!isWellKnownJsonObject(json, out)) {
                        // Passing a null schema keeps nested levels compact and stops
                        // child-resource links below the top level.
                        resourceHtml(json, null, resourceUrl, out);
                    }
                    out.write("</ul>");
                }
            } else if (elem instanceof JSONArray) {
                // Only a top-level array whose key matches a collection resource in the schema is
                // rendered as links; otherwise null is passed and elements are shown inline.
                boolean isChildResource = isCollectionChildResource(key, schema);
                resourceHtml((JSONArray) elem, resourceUrl, isChildResource ? key : null, out);
            } else {
                simpleValue(elem, out);
                // simpleValue already ends with one break, so the top level gets a second to match
                // the double spacing used elsewhere.
                out.write(schema == null ? "" : "<br/>");
            }
        }
    }

    /**
     * A null or empty array prints "None"; otherwise a count such as "(3)" is followed by a list
     * of the elements.
     */
    private static void resourceHtml(JSONArray jarr, String resourceUrl, String childResourceName, Writer out) throws IOException{
        int len = jarr == null ? 0 : jarr.length();
        if (len <= 0) {
            out.write("<i>None</i><br/><br/>");
        } else {

            out.write("(" + len + ")");
            out.write("<ul>");
            for (int i = 0; i < len; i++) {
                Object elem = jarr.opt(i);

                if (ClientUtil.isJSONNull(elem)) {
                    out.write("N/A<br/>");
                } else if (elem instanceof JSONObject) {
                    JSONObject jobj = (JSONObject) elem;

                    // With a child resource name, each object element becomes a link to that
                    // child; without one, the whole object is rendered inline.
                    if (!ClientUtil.isEmptyString(childResourceName)) {
                        out.write("<li>");
                        childResourceLinkHtml(jobj,
                                resourceUrl, childResourceName, out);
                        out.write("</li>");
                    } else {
                        resourceHtml(jobj, null, resourceUrl, out);
                        out.write("<br/>");
                    }
                } else if (elem instanceof JSONArray) {
                    // Nested arrays never produce links, because the child resource name is
                    // dropped.
                    resourceHtml((JSONArray) elem, resourceUrl, null, out);
                } else {
                    simpleValue(elem, out);
                }
            }

            out.write("</ul>");
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. An object with x and y is a point
     * even if it also has paths or extent keys.
     */
    private static boolean isWellKnownJsonObject(JSONObject jobj, Writer out) throws IOException {
        if (jobj.has("x") && jobj.has("y")) {
            pointHtml(jobj, out);
            return true;
        } else if (!jobj.isNull("paths")) {
            Object pathsObj = jobj.get("paths");

            if (pathsObj instanceof JSONArray) {
                JSONArray pathsArr = (JSONArray) pathsObj;

                int pathslen = pathsArr.length();
                for (int i = 0; i < pathslen; i++) {
                    if (!(pathsArr.get(i) instanceof JSONArray)) {
                        return false;
                    }
                }

                polylineHtml(jobj, out);
                return true;
            } else {
                return false;
            }
        }else if (!jobj.isNull("rings")) {
            Object ringsObj = jobj.get("rings");
            if (ringsObj instanceof JSONArray) {
                JSONArray ringsArr = (JSONArray)ringsObj;

                int rlen = ringsArr.length();
                for (int i = 0; i < rlen; i++) {
                    if (!(ringsArr.get(i) instanceof JSONArray)) {
                        return false;
                    }
                }

                polygonHtml(jobj, out);
                return true;
            } else {
                return false;
            }
        } else if (jobj.has("xmin") && jobj.has("ymin") &&
                jobj.has("xmax") && jobj.has("ymax")) {
            // All four extent keys must be present; if any one is missing, the object falls
            // through to the points check.
            extentHtml(jobj, out);
            return true;
        } else if (!jobj.isNull("points")) {
            Object pointsObj = jobj.get("points");

            if (pointsObj instanceof JSONArray) {
                multipointHtml(jobj, out);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static void pointHtml(JSONObject jobj, Writer out) throws IOException {
        out.write("<i>Point</i>:<br/>");
        out.write("X: " + encode(jobj.opt("x")) + "<br/>");
        out.write("Y: " + encode(jobj.opt("y")) + "<br/>");

        // The optional lookup guards the strict get below, so a missing or non-object
        // spatialReference is simply skipped.
        if (jobj.optJSONObject("spatialReference") != null) {
            out.write("Spatial Reference: ");
            srHtml(jobj.getJSONObject("spatialReference"), out);
        }
    }

    private static void polylineHtml(JSONObject jobj, Writer out) throws IOException{
        out.write("<i>Polyline</i>:<br/>");

        JSONArray pathsArr = jobj.getJSONArray("paths");

        int pathlen = pathsArr.length();
        for (int pathi = 0; pathi < pathlen; pathi++) {
            out.write("Path " + pathi + ": ");

            JSONArray path = pathsArr.getJSONArray(pathi);
            int plen = path.length();
            // Only the first three vertices are shown. For a path of 5 points, three are written
            // and then "...2 more...".
            int showLen = Math.min(3, plen);
            for (int pi = 0; pi < showLen; pi++) {
                // A separator follows every shown vertex except the last real one, so a 2-point
                // path reads "a, b" and a truncated 5-point path reads "a, b, c, ...2 more...".
                out.write(encode(path.get(pi)) + (pi < plen-1 ? ", ": ""));
            }
            if (showLen < plen) {
                out.write("...<i>" + (plen-showLen) + " more</i>...");
            }

            out.write("<br/>");
        }

        if (jobj.optJSONObject("spatialReference") != null) {
            out.write("Spatial Reference: ");
            srHtml(jobj.getJSONObject("spatialReference"), out);
        }
    }

    private static void polygonHtml(JSONObject jobj, Writer out) throws IOException{
        out.write("<i>Polygon</i>:<br/>");

        JSONArray ringsArr = jobj.getJSONArray("rings");

        int rlen = ringsArr.length();
        for (int ri = 0; ri < rlen; ri++) {
            out.write("Ring " + ri + ": ");

            JSONArray ring = ringsArr.getJSONArray(ri);
            int plen = ring.length();
            int showLen = Math.min(3, plen);
            for (int pi = 0; pi < showLen; pi++) {
                out.write(encode(ring.get(pi)) + (pi < plen-1 ? ", ": ""));
            }
            if (showLen < plen) {
                out.write("...<i>" + (plen-showLen) + " more</i>...");
            }

            out.write("<br/>");
        }

        if (jobj.optJSONObject("spatialReference") != null) {
            out.write("Spatial Reference: ");
            srHtml(jobj.getJSONObject("spatialReference"), out);
        }
    }

    private static void extentHtml(JSONObject jobj, Writer out) throws IOException{
        out.write("<i>Extent</i>:<br/>");
        out.write("XMin: " + encode(jobj.opt("xmin")) + "<br/>");
        out.write("YMin: " + encode(jobj.opt("ymin")) + "<br/>");
        out.write("XMax: " + encode(jobj.opt("xmax")) + "<br/>");
        out.write("YMax: " + encode(jobj.opt("ymax")) + "<br/>");

        if (jobj.optJSONObject("spatialReference") != null) {
            out.write("Spatial Reference: ");
            srHtml(jobj.getJSONObject("spatialReference"), out);
        }
    }

    private static void multipointHtml(JSONObject jobj, Writer out) throws IOException{
        out.write("<i>Multipoint</i>:<br/>");

        JSONArray points = jobj.getJSONArray("points");
        int plen = points.length();
        int showLen = Math.min(3, plen);
        for (int pi = 0; pi < showLen; pi++) {
            out.write(encode(points.get(pi)) + (pi < plen-1 ? ", ": ""));
        }
        if (showLen < plen) {
            out.write("...<i>" + (plen-showLen) + " more</i>...");
        }

        out.write("<br/>");

        if (jobj.optJSONObject("spatialReference") != null) {
            out.write("Spatial Reference: ");
            srHtml(jobj.getJSONObject("spatialReference"), out);
        }
    }

    /**
     * wkid takes precedence over wkt, and "N/A" is written when neither holds a non-null value.
     */
    private static void srHtml(JSONObject jobj, Writer out) throws IOException{
        out.write(encode(!ClientUtil.isJSONNull(jobj.opt("wkid")) ? jobj.opt("wkid") :
                !ClientUtil.isJSONNull(jobj.opt("wkt")) ? jobj.opt("wkt") :
                "N/A" ) + "<br/>");
    }

    /**
     * String.valueOf turns a null into the text "null" rather than failing, and the result is
     * HTML-encoded.
     */
    private static String encode(Object value) {
        return RUtil.encodeHtml(String.valueOf(value));
    }

    /**
     * Builds a link to a collection member from its id and labels it with the member's name,
     * falling back to the id when the name is absent.
     */
    private static void childResourceLinkHtml(JSONObject jobj, String resourceUrl, String childResourceName, Writer out) throws IOException{
        if (jobj == null) {
            out.write("N/A");
        } else {
            // An element without an id cannot be addressed, so its raw JSON is shown, encoded, as
            // an invalid child instead of a link.
            String id = jobj.optString("id", null);
            if (id == null) {
                out.write("<i>Invalid Child Resource: " + encode(jobj) + "</i>");
            } else {
                String name = jobj.optString("name", null);
                name = name == null ? id : name;
                // The base URL and the name-plus-id suffix are encoded separately and joined with
                // a slash; for example, base "…/ext", child "layers" and id "7" give
                // "…/ext/layers/7".
                String url = encode(resourceUrl) + "/"+RUtil.encodeHtml(childResourceName + "/" + id);
                out.write("<a href=\"" + url.toString() + "\">" + RUtil.encodeHtml(name) + "</a>");
            }
        }
    }

    /**
     * Strings that look like http or https URLs become links opening in a new window; every other
     * value, including non-strings, is written as encoded text. Both paths end with one break.
     */
    private static void simpleValue(Object value, Writer out) throws IOException{
        if (value instanceof String) {
            String str = (String) value;
            if (isUrl(str)) {
                out.write("<a href=\"" + RUtil.encodeHtml(str) + "\" target=\"_blank\">" + RUtil.encodeHtml(str) + "</a><br/>");
                return;
            }
        }

        out.write( RUtil.encodeHtml(String.valueOf(value)) + "<br/>");
    }

    private static boolean isUrl(String value) {
        // The whole value must match: a scheme (any case) followed by one or more non-whitespace
        // characters, so a URL with spaces or surrounding text stays plain text.
        return value != null && value.matches("(?i)(http://|https://)\\S+");
    }

    /**
     * Looks through the schema's resources array for an entry flagged isCollection whose name
     * matches the given key. A missing schema, a missing name or an empty resources list gives
     * false.
     */
    private static boolean isCollectionChildResource(String name, JSONObject schema) {
        if (schema == null || name == null) {
            return false;
        }

        JSONArray resources = schema.optJSONArray("resources");
        int reslen = resources == null ? 0 : resources.length();
        if (reslen <= 0) {
            return false;
        }

        for (int i = 0; i < reslen; i++) {
            JSONObject resource = resources.optJSONObject(i);
            if (resource != null) {
                if (resource.optBoolean("isCollection", false)) {
                    String resname = resource.optString("name", null);
                    // The resource name is used as a case-insensitive regular expression that must
                    // match the whole key, so "Layers" matches a key "layers".
                    if (name.matches("(?i)"+resname)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
