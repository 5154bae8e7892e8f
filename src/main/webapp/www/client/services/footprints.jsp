<%-- f=kmz of a folder: a network link to the KMZ of each of its map services. --%>
<%@ page trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.server.catalog.*" %><%
  RRequest rreq = RRequest.getInstance(request);
  ClientFolder folder = (ClientFolder) rreq.get("folder");
  String services = RUtil.absoluteBaseUrl(rreq) + request.getContextPath() + "/services/";
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= RUtil.encodeHtml(RUtil.nonEmptyString(folder.getFolderName(), "/")) %></name>
<% for (ServiceInfo s : folder.getServices()) { if (!"MapServer".equalsIgnoreCase(s.getServiceType())) continue; %><NetworkLink><name><%= RUtil.encodeHtml(s.getServiceName()) %></name><Link><href><%= RUtil.encodeHtml(services + RUtil.encodeUrl(s.getServiceName(), true) + "/MapServer?f=kmz") %></href></Link></NetworkLink>
<% } %></Document></kml>
