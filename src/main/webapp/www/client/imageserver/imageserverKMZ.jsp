<%-- f=kmz of an image service: a KML overlay that asks the service's export for each view. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientUrlUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  String name = rreq.getNamedToken("serviceName");
  String url = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq, name, rreq.getNamedToken("serviceType"), false);
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= RUtil.encodeHtml(name) %></name>
<r:kmlOverlay name="<%= name %>" href='<%= url + "/exportImage?f=image&format=png&transparent=true&bboxSR=4326&imageSR=4326" %>' refresh="true"/>
</Document></kml>
