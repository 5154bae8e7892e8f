/*
 * Renders a JSON resource as nested HTML, writing straight to the given Writer. The public
 * resourceHtml walks each key of an object. Objects carrying wkid or wkt, or shaped like a point,
 * polyline, polygon, extent or multipoint, get compact summaries; other objects and arrays
 * recurse, and scalars are HTML-encoded, with http or https strings turned into links. The schema
 * is only consulted at the level where it is passed. Recursive object calls pass null, which
 * switches spacing from a double to a single break and stops array keys from being matched against
 * the schema's collection resources.
 */
package com.esri.arcgis.rest.handler.exts;

import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtUtil 
{  
  
  /*
   * HTML Rendering Utilities
   */
  public static void resourceHtml(JSONObject jobj, JSONObject schema, String resourceUrl, Writer out) throws IOException
  {
    // A null object still writes N/A, and the break count follows the same schema rule as every
    // other entry.
    if (jobj == null)
    {
      out.write("N/A");
      out.write(schema == null ? "<br/>" : "<br/><br/>");
      return;
    }
    // Output order is whatever order JSONObject.keys() yields.
    Iterator<String> iterator = jobj.keys();
    while (iterator.hasNext()) 
    {
      String key = iterator.next();
      Object elem = jobj.opt(key);
      out.append("\n<b>"+RUtil.encodeHtml(key)+"</b>: ");
      // Null-like values write N/A and skip all type checks, so no geometry or recursion is
      // attempted for them.
      if (ClientUtil.isJSONNull(elem))
      {
        out.write("N/A");
        out.write(schema == null ? "<br/>" : "<br/><br/>");
        continue;
      }
      if (elem instanceof JSONObject)
      {
        JSONObject json = (JSONObject)elem;
        // Spatial references are detected before the geometry checks, so an object with wkid or
        // wkt is never rendered as a geometry.
        if (json.has("wkid") || json.has("wkt"))
        {
          srHtml(json, out);
          out.write("<br/>");
        }
        else
        {
          out.write("<ul>");
          if (!isWellKnownJsonObject(json, out))
            resourceHtml(json, null, resourceUrl, out);
          out.write("</ul>");
        }
      }
      else if (elem instanceof JSONArray)
      {
        // Only an array whose key names a collection resource in the schema is rendered as links
        // to its members.
        boolean isChildResource = isCollectionChildResource(key, schema);
        resourceHtml((JSONArray)elem, resourceUrl, (isChildResource ? key : null), out);
      }
      else
      {
        simpleValue(elem, out);
        // simpleValue already ends with a break, so with a schema each scalar is followed by a
        // blank line.
        out.write(schema == null ? "" : "<br/>");
      }
    }
  }
  /**
   * Writes the element count before the list; a null or empty array writes "None" instead.
   */
  private static void resourceHtml(JSONArray jarr, String resourceUrl, String childResourceName, Writer out) throws IOException
  {
    // A null array is treated the same as an empty one.
    int len = jarr == null ? 0 : jarr.length();
    if (len <= 0)
    {
      out.write("<i>None</i><br/><br/>");
      return;
    }
    // For example, four elements write "(4)" just before the list opens.
    out.write("("+len+")");
    out.write("<ul>");
    for (int i = 0; i < len; i++)
    {
      Object elem = jarr.opt(i);
      if (ClientUtil.isJSONNull(elem))
        out.write("N/A<br/>");
      else if (elem instanceof JSONObject)
      {
        JSONObject jobj = (JSONObject)elem;
        // With a child resource name, each object becomes a single linked list item. Without one,
        // the whole object is expanded in place.
        if (!ClientUtil.isEmptyString(childResourceName))
        {
          out.write("<li>");
          childResourceLinkHtml(jobj, resourceUrl, childResourceName, out);
          out.write("</li>");
        }
        else
        {
          resourceHtml(jobj, null, resourceUrl, out);
          out.write("<br/>");
        }
      }
      else if (elem instanceof JSONArray)
      {
        // Nested arrays are passed no child name, so their objects are always expanded rather than
        // linked.
        resourceHtml((JSONArray)elem, resourceUrl, null, out);
      }
      else
      {
        simpleValue(elem, out);
      }
    }
    out.write("</ul>");
  }
  /**
   * Writes output only when it returns true; otherwise the caller renders the object generically.
   * Checks run in order, so an object with x and y is a point even if it has other geometry keys.
   */
  private static boolean isWellKnownJsonObject(JSONObject jobj, Writer out) throws IOException
  {
    // has() is true even when x holds JSON null, while the later checks use isNull. A null paths,
    // rings or points value therefore falls through to the next check.
    if (jobj.has("x") && jobj.has("y"))
    {
      pointHtml(jobj, out);
      return true;
    }
    else if (!jobj.isNull("paths"))
    {
      // get cannot fail here, because isNull returned false, so the key exists with a non-null
      // value.
      Object pathsObj = jobj.get("paths");
      if (pathsObj instanceof JSONArray)
      {
        JSONArray pathsArr = (JSONArray)pathsObj;
        int pathslen = pathsArr.length();
        for (int i = 0; i < pathslen; i++)
        {
          // Paths whose elements are not all arrays are not treated as a polyline.
          if (!(pathsArr.get(i) instanceof JSONArray))
            return false;
        }
        // An empty paths array passes the loop and renders as a polyline heading with no paths.
        polylineHtml(jobj, out);
        return true;
      }
      else
        return false;
    }
    else if (!jobj.isNull("rings"))
    {
      Object ringsObj = jobj.get("rings");
      if (ringsObj instanceof JSONArray)
      {
        JSONArray ringsArr = (JSONArray)ringsObj;
        int rlen = ringsArr.length();
        for (int i = 0; i < rlen; i++)
        {
          if (!(ringsArr.get(i) instanceof JSONArray))
            return false;
        }
        polygonHtml(jobj, out);
        return true;
      }
      else
        return false;
    }
    else if (jobj.has("xmin") && jobj.has("ymin") && jobj.has("xmax") && jobj.has("ymax"))
    {
      // Extent is tested after rings, so an object with both rings and the four bounds renders as
      // a polygon.
      extentHtml(jobj, out);
      return true;
    }
    else if (!jobj.isNull("points"))
    {
      Object pointsObj = jobj.get("points");
      if (pointsObj instanceof JSONArray)
      {
        // Unlike paths and rings, the elements of points are not checked, so any array renders as
        // a multipoint.
        multipointHtml(jobj, out);
        return true;
      }
      else
        return false;
    }
    return false;
  }
  private static void pointHtml(JSONObject jobj, Writer out) throws IOException
  {
    out.write("<i>Point</i>:<br/>");
    out.write("X: "+RUtil.encodeHtml(String.valueOf(jobj.opt("x")))+"<br/>");
    out.write("Y: "+RUtil.encodeHtml(String.valueOf(jobj.opt("y")))+"<br/>");
    // optJSONObject returns null when spatialReference is absent or not an object, which keeps the
    // getJSONObject call below from throwing.
    if (jobj.optJSONObject("spatialReference") != null)
    {
      out.write("Spatial Reference: ");
      srHtml(jobj.getJSONObject("spatialReference"), out);
    }
  }
  private static void polylineHtml(JSONObject jobj, Writer out) throws IOException
  {
    out.write("<i>Polyline</i>:<br/>");
    JSONArray pathsArr = jobj.getJSONArray("paths");
    int pathlen = pathsArr.length();
    for (int pathi = 0; pathi < pathlen; pathi++)
    {
      out.write("Path "+pathi+": ");
      JSONArray path = pathsArr.getJSONArray(pathi);
      int plen = path.length();
      // Shows at most three points per path. A path of 5 points shows 3, a trailing comma, then
      // "...2 more...".
      int showLen = Math.min(3, plen);
      for (int pi = 0; pi < showLen; pi++)
      {
        // Each point is printed as its JSON text, for example "[1,2]". A comma follows every shown
        // point except the last point overall, so a two-point path writes "[1,2], [3,4]" with no
        // trailing comma.
        out.write(RUtil.encodeHtml(String.valueOf(path.get(pi))) + (pi < plen - 1 ? ", " : ""));
      }
      if (showLen < plen)
        out.write("...<i>"+(plen-showLen)+" more</i>...");
      out.write("<br/>");
    }
    if (jobj.optJSONObject("spatialReference") != null)
    {
      out.write("Spatial Reference: ");
      srHtml(jobj.getJSONObject("spatialReference"), out);
    }
  }
  private static void polygonHtml(JSONObject jobj, Writer out) throws IOException
  {
    out.write("<i>Polygon</i>:<br/>");
    JSONArray ringsArr = jobj.getJSONArray("rings");
    int rlen = ringsArr.length();
    for (int ri = 0; ri < rlen; ri++)
    {
      out.write("Ring "+ri+": ");
      JSONArray ring = ringsArr.getJSONArray(ri);
      int plen = ring.length();
      int showLen = Math.min(3, plen);
      for (int pi = 0; pi < showLen; pi++)
      {
        out.write(RUtil.encodeHtml(String.valueOf(ring.get(pi))) + (pi < plen - 1 ? ", " : ""));
      }
      if (showLen < plen)
        out.write("...<i>"+(plen-showLen)+" more</i>...");
      out.write("<br/>");
    }
    if (jobj.optJSONObject("spatialReference") != null)
    {
      out.write("Spatial Reference: ");
      srHtml(jobj.getJSONObject("spatialReference"), out);
    }
  }
  private static void extentHtml(JSONObject jobj, Writer out) throws IOException
  {
    out.write("<i>Extent</i>:<br/>");
    out.write("XMin: "+RUtil.encodeHtml(String.valueOf(jobj.opt("xmin")))+"<br/>");
    out.write("YMin: "+RUtil.encodeHtml(String.valueOf(jobj.opt("ymin")))+"<br/>");
    out.write("XMax: "+RUtil.encodeHtml(String.valueOf(jobj.opt("xmax")))+"<br/>");
    out.write("YMax: "+RUtil.encodeHtml(String.valueOf(jobj.opt("ymax")))+"<br/>");
    if (jobj.optJSONObject("spatialReference") != null)
    {
      out.write("Spatial Reference: ");
      srHtml(jobj.getJSONObject("spatialReference"), out);
    }
  }
  private static void multipointHtml(JSONObject jobj, Writer out) throws IOException
  {
    out.write("<i>Multipoint</i>:<br/>");
    JSONArray points = jobj.getJSONArray("points");
    int plen = points.length();
    // A multipoint has no per-part loop. It shows up to three points on one line, then the count
    // of the rest.
    int showLen = Math.min(3, plen);
    for (int pi = 0; pi < showLen; pi++)
    {
      out.write(RUtil.encodeHtml(String.valueOf(points.get(pi))) + (pi < plen - 1 ? ", " : ""));
    }
    if (showLen < plen)
      out.write("...<i>"+(plen-showLen)+" more</i>...");
    out.write("<br/>");
    if (jobj.optJSONObject("spatialReference") != null)
    {
      out.write("Spatial Reference: ");
      srHtml(jobj.getJSONObject("spatialReference"), out);
    }
  }
  private static void srHtml(JSONObject jobj, Writer out) throws IOException
  {
    // Prefers wkid over wkt and falls back to N/A when neither is set.
    out.write(RUtil.encodeHtml(String.valueOf(!ClientUtil.isJSONNull(jobj.opt("wkid")) ? jobj.opt("wkid") :
               !ClientUtil.isJSONNull(jobj.opt("wkt")) ? jobj.opt("wkt") : "N/A")) + "<br/>");
  }
  /**
   * Links to resourceUrl/childResourceName/id, for example ".../layers/3". An object without an id
   * is reported as invalid, and a missing name falls back to the id.
   */
  private static void childResourceLinkHtml(JSONObject jobj, String resourceUrl, String childResourceName, Writer out) throws IOException
  {
    if (jobj == null)
    {
      out.write("N/A");
      return;
    }
    // With a null default, optString yields null both for a missing id and for JSON null. A
    // numeric id becomes its text, for example 3 becomes "3".
    String id = jobj.optString("id", null);
    if (id == null)
    {
      out.write("<i>Invalid Child Resource: "+RUtil.encodeHtml(String.valueOf(jobj))+"</i>");
      return;
    }
    String name = jobj.optString("name", null);
    // A missing or null name falls back to the id as the link text.
    name = (name == null ? id : name);
    // The child name and id are HTML-encoded together, while resourceUrl is prepended unchanged.
    String url = resourceUrl+"/"+RUtil.encodeHtml(childResourceName+"/"+id);
    out.write("<a href=\""+url+"\">"+RUtil.encodeHtml(name)+"</a>");
  }
  private static void simpleValue(Object value, Writer out) throws IOException
  {
    // Only strings are tested as URLs. Numbers and booleans go straight to String.valueOf.
    if (value instanceof String)
    {
      String str = (String)value;
      if (isUrl(str))
      {
        out.write("<a href=\""+RUtil.encodeHtml(str)+"\" target=\"_blank\">"+RUtil.encodeHtml(str)+"</a><br/>");
        return;
      }
    }
    out.write(RUtil.encodeHtml(String.valueOf(value))+"<br/>");
  }
  private static boolean isUrl(String value)
  {
    // Only http or https values without whitespace become links, opened in a new window.
    return value == null ? false : value.matches("(?i)(http://|https://)\\S+");
  }
  private static boolean isCollectionChildResource(String name, JSONObject schema)
  {
    // Without a schema or a key, no array is ever treated as a collection of child resources.
    if (schema == null || name == null)
      return false;
    JSONArray resources = schema.optJSONArray("resources");
    int reslen = resources == null ? 0 : resources.length();
    if (reslen <= 0)
      return false;
    for (int i = 0; i < reslen; i++)
    {
      // Non-object entries in resources are skipped rather than failing.
      JSONObject resource = resources.optJSONObject(i);
      if (resource == null)
        continue;
      // A resource without isCollection counts as not a collection.
      boolean isCollection = resource.optBoolean("isCollection", false);
      if (!isCollection)
        continue;
      String resname = resource.optString("name", null);
      // The schema resource name is used as a case-insensitive regex against the key, and only
      // collection resources count.
      if (name.matches("(?i)"+resname))
        return true;
    }
    // Also reached when the schema has no resources array or an empty one.
    return false;
  }
}
