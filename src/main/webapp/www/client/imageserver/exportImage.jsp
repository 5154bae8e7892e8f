<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="bbox,bboxSR,size,imageSR,time,format,pixelType,noData,noDataInterpretation,interpolation,compression,compressionQuality,bandIds,mosaicRule*,renderingRule*"/>
<r:json name="exportResponse"/>
<%@ page import="org.json.JSONObject,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil" %><%
  JSONObject img = (JSONObject) RRequest.getInstance(request).get("exportResponse");
  if (img != null && img.has("href")) { %><img alt="export" src="<%= RUtil.encodeHtml(img.getString("href")) %>"/><% } %>
