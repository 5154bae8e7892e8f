<%-- Links from a resource page to its operations or child resources: names is a comma list of paths under the page's URL (encoded, shown decoded). --%>
<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.esri.arcgis.rest.framework.util.RUtil" %>
<%@ attribute name="names" required="true" %>
<%@ attribute name="label" %>
<%
  Object uri = request.getAttribute("jakarta.servlet.forward.request_uri");
  String base = String.valueOf(uri == null ? request.getRequestURI() : uri).replaceAll("/+$", "");
  StringBuilder sb = new StringBuilder("<p><b>").append(label == null ? "Supported Operations" : RUtil.encodeHtml(label)).append(":</b>");
  for (String n : names.split("\\s*,\\s*"))
    if (!n.isEmpty())
      sb.append(" <a href=\"").append(RUtil.encodeHtml(base + (n.startsWith("?") ? "" : "/") + n)).append("\">")
        .append(RUtil.encodeHtml(n.startsWith("?") ? n.replaceAll(".*f=", "") : RUtil.decodeUrl(n.replaceAll("\\?.*", "")))).append("</a>");
  out.write(sb.append("</p>").toString());
%>
