<%-- A layer or table of a feature service: its description and the operations its capabilities allow. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  JSONObject layer = (JSONObject) RRequest.getInstance(request).get("layerInfo");
  String caps = layer == null ? "" : layer.optString("capabilities");
  String ops = "query";
  if (layer != null && layer.optJSONArray("relationships") != null && layer.optJSONArray("relationships").length() > 0)
    ops += ",queryRelatedRecords";
  if (caps.matches("(?i).*(Create|Editing).*"))
    ops += ",addFeatures";
  if (caps.matches("(?i).*(Update|Editing).*"))
    ops += ",updateFeatures";
  if (caps.matches("(?i).*(Delete|Editing).*"))
    ops += ",deleteFeatures";
  if (caps.matches("(?i).*(Create|Update|Delete|Editing).*"))
    ops += ",applyEdits";
%><r:ops names="<%= ops %>"/>
<r:json name="layerInfo" links="true"/>
