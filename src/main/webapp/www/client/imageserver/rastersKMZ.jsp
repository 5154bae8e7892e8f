<%-- kml/mapImage.kmz of a service (and image services' KMZ): a KML overlay over the service's geographic extent, asking its
     export for each view. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="org.json.JSONObject,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientUrlUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  String name = rreq.getNamedToken("serviceName");
  String type = rreq.getNamedToken("serviceType");
  String url = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq, name, type, false)
    + ("ImageServer".equalsIgnoreCase(type) ? "/exportImage" : "/export") + "?f=image&format=png&transparent=true&bboxSR=4326&imageSR=4326";
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= RUtil.encodeHtml(name) %></name>
<r:kmlOverlay name="<%= name %>" href="<%= url %>" extent='<%= (JSONObject) rreq.get("geogFullExtent") %>' refresh="true"/>
</Document></kml>
