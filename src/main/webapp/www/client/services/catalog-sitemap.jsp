<%-- f=sitemap: the services of the folder and its subfolders as a sitemap (sitemaps.org 0.9). --%>
<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="java.util.*,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.server.catalog.*" %><%
  RRequest rreq = RRequest.getInstance(request);
  List<ClientFolder> folders = new ArrayList<ClientFolder>();
  folders.add((ClientFolder) rreq.get("folder"));
  if (rreq.get("subFolders") != null)
    folders.addAll((Collection<ClientFolder>) rreq.get("subFolders"));
  String services = RUtil.absoluteBaseUrl(rreq) + request.getContextPath() + "/services/";
%><?xml version="1.0" encoding="UTF-8"?>
<urlset xmlns="http://www.sitemaps.org/schemas/sitemap/0.9">
<% for (ClientFolder f : folders) for (ServiceInfo s : f.getServices()) { %><url><loc><%= RUtil.encodeHtml(services + RUtil.encodeUrl(s.getServiceName(), true) + "/" + s.getServiceType()) %></loc></url>
<% } %></urlset>
