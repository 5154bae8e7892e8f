<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="bbox,size,dpi,imageSR,bboxSR,format,layerDefs*,layers,transparent,time,layerTimeOptions*,dynamicLayers*,gdbVersion,mapScale,rotation"/>
<r:json name="exportResponse"/>
<%@ page import="org.json.JSONObject,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil" %><%
  JSONObject img = (JSONObject) RRequest.getInstance(request).get("exportResponse");
  if (img != null && img.has("href")) { %><img alt="export" src="<%= RUtil.encodeHtml(img.getString("href")) %>"/><% } %>
