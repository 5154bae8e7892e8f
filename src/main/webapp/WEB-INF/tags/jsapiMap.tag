<%-- The f=jsapi page of a map, tiled map or image service: the service's map at its full extent. --%>
<%@ tag body-content="empty" pageEncoding="UTF-8" import="org.json.JSONObject,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientAppUtil,com.esri.arcgis.rest.handler.util.ClientUrlUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  String name = rreq.getNamedToken("serviceName");
  String type = rreq.getNamedToken("serviceType");
  String url = ClientUrlUtil.service(rreq, name, type, false);
  JSONObject info = (JSONObject) rreq.get("serviceInfo");
  JSONObject e = info == null ? null : info.optJSONObject("fullExtent");
  String op = "ImageServer".equalsIgnoreCase(type) ? "/exportImage" : "/export";
  // a tiles-only cache draws no map: its first level's first tile stands for it
  JSONObject tiles = info != null && info.optString("capabilities").contains("TilesOnly") ? info.optJSONObject("tileInfo") : null;
  JSONObject lod = tiles == null || tiles.optJSONArray("lods") == null ? null : tiles.getJSONArray("lods").optJSONObject(0);
%><!DOCTYPE html>
<html><head><title><%= RUtil.encodeHtml(name) %> (<%= type %>)</title></head>
<body>
<p><a href="<%= RUtil.encodeHtml(url) %>"><%= RUtil.encodeHtml(name) %> (<%= type %>)</a></p>
<% if (lod != null) { %><img alt="<%= RUtil.encodeHtml(name) %>" src="<%= RUtil.encodeHtml(url + "/tile/" + lod.optInt("level") + "/0/0") %>"/><% } else if (e != null) { %><img alt="<%= RUtil.encodeHtml(name) %>" src="<%= RUtil.encodeHtml(url + op + "?f=image&size=800,600&bbox=" + ClientAppUtil.extentToCSV(e)) %>"/><% } %>
</body></html>
