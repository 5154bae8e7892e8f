<%-- export with f=kmz: the exported image as a KML overlay over its extent. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="org.json.JSONObject,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  JSONObject export = (JSONObject) rreq.get("exportResponse");
  String name = rreq.getNamedToken("serviceName");
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= RUtil.encodeHtml(name) %></name>
<r:kmlOverlay name="<%= name %>" href='<%= export.optString("href") %>' extent='<%= export.optJSONObject("extent") %>'/>
</Document></kml>
