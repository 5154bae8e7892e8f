<%-- A folder of the services directory: its subfolders and services. --%>
<%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.server.catalog.*" %><%
  RRequest rreq = RRequest.getInstance(request);
  ClientFolder folder = (ClientFolder) rreq.get("folder");
  String services = request.getContextPath() + "/services/";
  boolean basic = Boolean.TRUE.equals(rreq.get("isLicenseBasicLevel"));
%><p><b>Current Version:</b> <%= folder.getCurrentVersion() %></p>
<% if (!folder.getFolders().isEmpty()) { %><h3>Folders:</h3><ul><% for (FolderInfo f : folder.getFolders()) { %>
<li><a href="<%= services + RUtil.encodeUrl(f.getFolderName(), true) %>"><%= RUtil.encodeHtml(f.getFolderName()) %></a></li><% } %></ul><% } %>
<h3>Services:</h3><ul><% for (ServiceInfo s : folder.getServices()) {
  String t = s.getServiceType();
  if (basic && !String.valueOf(t).matches("(?i)FeatureServer|GeometryServer|GeoDataServer")) continue; %>
<li><a href="<%= services + RUtil.encodeUrl(s.getServiceName(), true) + "/" + t %>"><%= RUtil.encodeHtml(s.getServiceName()) %></a> (<%= t %>)</li><% } %></ul>
<p><a href="?f=sitemap">Sitemap</a> | <a href="?f=geositemap">Geo Sitemap</a> | <a href="?f=kmz">Footprints (KMZ)</a></p>
