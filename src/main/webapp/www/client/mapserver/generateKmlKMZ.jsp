<%-- generateKml: a KML document named docName with one overlay per requested layer, each asking the service's export for the view. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="org.json.*,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientUrlUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  String name = rreq.getNamedToken("serviceName");
  String url = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq, name, "MapServer", false) + "/export?f=image&format=png&transparent=true&bboxSR=4326&imageSR=4326&layers=show:";
  String docName = rreq.param("docName", name);
  String layers = rreq.param("layers", "");
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= RUtil.encodeHtml(docName) %></name>
<% for (String id : layers.split("\\s*,\\s*")) { if (id.isEmpty()) continue; %><r:kmlOverlay name='<%= docName + " " + id %>' href="<%= url + id %>" extent='<%= (JSONObject) rreq.get("geogInitExtent") %>' refresh="true"/>
<% } %></Document></kml>
