<%-- The services directory's header: home, and login or the logged-in user with logout. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  String ctx = request.getContextPath();
  String user = rreq.getUserName();
  Object uri = request.getAttribute("jakarta.servlet.forward.request_uri");
  Object query = request.getAttribute("jakarta.servlet.forward.query_string");
  String here = RUtil.absoluteBaseUrl(rreq) + (uri == null ? ctx + "/services" : uri + (query == null ? "" : "?" + query));
  if ((ctx + "/login").equals(String.valueOf(uri).replaceAll("/+$", ""))) // the login page keeps its own redirect
    here = rreq.param("redirect", "");
%><p><b>REST Services Directory</b> | <a href="<%= ctx %>/services">Home</a> | <a href="<%= ctx %>/info?f=html">Info</a> |
<% if (user == null) { %><a href="<%= ctx %>/login?redirect=<%= RUtil.encodeUrl(here, false) %>">Login</a><% } else { %>Logged in user: <%= RUtil.encodeHtml(user) %> | <a href="<%= ctx %>/logout">Logout</a><% } %></p>
<hr/>
