<%-- Renders a request attribute that a handler set (JSON object or array, JSON text, map, list or plain value) as nested lists; image data
     (imageData beside its contentType, as in legends and picture symbols) is shown as the image.
     links="true": the objects with an id in "layers" and "tables" link to <page>/<id>, and the names in "tasks" and "...Layers" to <page>/<name> (a map service's: to its NAServer). --%>
<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="java.util.*,org.json.*,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil" %>
<%@ attribute name="name" required="true" %>
<%@ attribute name="label" %>
<%@ attribute name="links" type="java.lang.Boolean" %>
<%!
  static String esc(Object o) {
    return RUtil.encodeHtml(String.valueOf(o));
  }

  static void value(StringBuilder sb, String key, Object v, String base) {
    if (v instanceof String && ((String) v).matches("(?s)\\s*[\\[{].*"))
      try {
        v = new JSONTokener((String) v).nextValue();
      } catch (JSONException e) {
        // not JSON: shown as text
      }
    if (v instanceof JSONObject)
      v = ((JSONObject) v).toMap();
    else if (v instanceof JSONArray)
      v = ((JSONArray) v).toList();
    if (v instanceof Map) {
      sb.append("<ul>");
      for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) v).entrySet()) {
        sb.append("<li><b>").append(esc(e.getKey())).append(":</b> ");
        Object type = ((Map<?, ?>) v).get("contentType");
        if ("imageData".equals(e.getKey()) && type != null)
          sb.append("<img alt=\"\" src=\"").append(esc("data:" + type + ";base64," + e.getValue())).append("\"/>");
        else
          value(sb, String.valueOf(e.getKey()), e.getValue(), base);
        sb.append("</li>");
      }
      sb.append("</ul>");
    } else if (v instanceof Collection) {
      sb.append("<ul>");
      for (Object o : (Collection<?>) v) {
        sb.append("<li>");
        if (base != null && key.matches("layers|tables") && o instanceof Map && ((Map<?, ?>) o).get("id") != null) {
          Map<?, ?> m = (Map<?, ?>) o;
          Object id = m.get("id");
          sb.append("<a href=\"").append(esc(base + "/" + id)).append("\">").append(esc(m.get("name") == null ? id : m.get("name")))
            .append("</a> (").append(esc(id)).append(")");
        } else if (base != null && String.valueOf(key).matches("tasks|\\w+Layers") && o instanceof String)
          // the network analysis layers a map service lists (routeLayers, serviceAreaLayers...) are resources of its NAServer
          sb.append("<a href=\"").append(esc(("tasks".equals(key) ? base : base.replaceAll("/MapServer$", "/NAServer")) + "/" + RUtil.encodeUrl((String) o, true)))
            .append("\">").append(esc(o)).append("</a>");
        else
          value(sb, key, o, base);
        sb.append("</li>");
      }
      sb.append("</ul>");
    } else if (v instanceof String && ((String) v).matches("(?i)(https?://|/)\\S*"))
      sb.append("<a href=\"").append(esc(v)).append("\">").append(esc(v)).append("</a>");
    else
      sb.append(esc(v == null ? "null" : v));
  }
%><%
  RRequest rreq = RRequest.getInstance(request);
  Object v = rreq.get(name);
  if (v != null) {
    String base = null;
    if (Boolean.TRUE.equals(links)) {
      Object uri = request.getAttribute("jakarta.servlet.forward.request_uri");
      // the ids in a service's "layers" resource are those of the service
      base = String.valueOf(uri == null ? request.getRequestURI() : uri).replaceAll("/+$", "").replaceAll("/layers$", "");
    }
    StringBuilder sb = new StringBuilder();
    if (label != null)
      sb.append("<h3>").append(esc(label)).append("</h3>");
    value(sb, name, v, base);
    out.write(sb.toString());
  }
%>
