<%-- The form of an operation page: one input per parameter the operation reads (name* gives a text area, name=value or values (a map) a value
     shown when the request has none, a file parameter a file input, password a password input), the format and a submit button. Inputs keep the
     values of the current request, but for the password. --%>
<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil" %>
<%@ attribute name="fields" required="true" %>
<%@ attribute name="method" %>
<%@ attribute name="formats" %>
<%@ attribute name="action" %>
<%@ attribute name="values" type="java.util.Map" %>
<%
  RRequest rreq = RRequest.getInstance(request);
  String[] names = fields.trim().isEmpty() ? new String[0] : fields.split("\\s*,\\s*");
  boolean multipart = ("," + fields + ",").matches("(?s).*,\\s*(file|attachment)\\s*,.*");
  String m = multipart ? "post" : (method == null ? "get" : method);
  String[] fs = (formats == null ? "html,json,pjson" : formats).split(",");
  StringBuilder sb = new StringBuilder();
  sb.append("<form method=\"").append(m).append("\" action=\"").append(action == null ? "" : RUtil.encodeHtml(action)).append("\"");
  if (multipart)
    sb.append(" enctype=\"multipart/form-data\"");
  sb.append("><table>");
  for (String n : names) {
    String dflt = n.contains("=") ? n.substring(n.indexOf('=') + 1) : "";
    n = n.replaceAll("=.*", "");
    if (values != null && values.get(n.replace("*", "")) != null)
      dflt = String.valueOf(values.get(n.replace("*", "")));
    boolean area = n.endsWith("*");
    if (area)
      n = n.substring(0, n.length() - 1);
    String val = RUtil.encodeHtml(rreq.getRequest().getParameter(n) == null ? dflt : rreq.param(n, ""));
    sb.append("<tr><td><label for=\"").append(n).append("\">").append(n).append(":</label></td><td>");
    if (n.equals("file") || n.equals("attachment"))
      sb.append("<input type=\"file\" id=\"").append(n).append("\" name=\"").append(n).append("\"/>");
    else if (n.equals("password"))
      sb.append("<input type=\"password\" id=\"password\" name=\"password\" size=\"60\"/>");
    else if (area)
      sb.append("<textarea id=\"").append(n).append("\" name=\"").append(n).append("\" rows=\"4\" cols=\"60\">").append(val).append("</textarea>");
    else
      sb.append("<input type=\"text\" id=\"").append(n).append("\" name=\"").append(n).append("\" size=\"60\" value=\"").append(val).append("\"/>");
    sb.append("</td></tr>");
  }
  sb.append("<tr><td><label for=\"f\">Format:</label></td><td><select id=\"f\" name=\"f\">");
  for (String f : fs)
    sb.append("<option value=\"").append(f).append("\"").append(f.equalsIgnoreCase(rreq.param("f", "html")) ? " selected" : "").append(">")
      .append(f.toUpperCase()).append("</option>");
  sb.append("</select></td></tr><tr><td></td><td><input type=\"submit\" value=\"Submit\"/></td></tr></table></form>");
  out.write(sb.toString());
%>
