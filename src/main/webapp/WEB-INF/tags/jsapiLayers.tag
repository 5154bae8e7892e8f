<%-- The f=jsapi page of a feature, vector tile or stream service: links to the service and its layers. --%>
<%@ tag body-content="empty" pageEncoding="UTF-8" import="org.json.*,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientUrlUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  String name = rreq.getNamedToken("serviceName");
  String type = rreq.getNamedToken("serviceType");
  String url = ClientUrlUtil.service(rreq, name, type, false);
  Object o = rreq.get("serviceInfo");
  JSONArray layers = o instanceof JSONObject ? ((JSONObject) o).optJSONArray("layers") : null;
%><!DOCTYPE html>
<html><head><title><%= RUtil.encodeHtml(name) %> (<%= type %>)</title></head>
<body>
<p><a href="<%= RUtil.encodeHtml(url) %>"><%= RUtil.encodeHtml(name) %> (<%= type %>)</a></p>
<ul><% for (int i = 0; layers != null && i < layers.length(); i++) { JSONObject l = layers.getJSONObject(i); %>
<li><a href="<%= RUtil.encodeHtml(url + "/" + l.opt("id")) %>"><%= RUtil.encodeHtml(l.optString("name")) %></a></li><% } %></ul>
</body></html>
