<%-- A layer or table of a map service: its description and operations. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  JSONObject layer = (JSONObject) RRequest.getInstance(request).get("layerInfo");
  String ops = "query";
  if (layer != null && layer.optJSONArray("relationships") != null && layer.optJSONArray("relationships").length() > 0)
    ops += ",queryRelatedRecords";
%><r:ops names="<%= ops %>"/>
<% if (layer != null && layer.optBoolean("hasMetadata")) { %><r:ops label="Related resources" names="iteminfo?f=html"/><% } %>
<r:json name="layerInfo" links="true"/>
