<%-- A feature service: its description with links to its layers and tables, and the operations its capabilities allow. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  JSONObject info = (JSONObject) RRequest.getInstance(request).get("serviceInfo");
  String caps = info == null ? "" : info.optString("capabilities");
  String ops = "query,layers";
  if (caps.matches("(?i).*(Create|Update|Delete|Editing).*"))
    ops += ",applyEdits";
  if (caps.matches("(?i).*Sync.*"))
    ops += ",createReplica,synchronizeReplica,unregisterReplica,replicas";
  if (caps.matches("(?i).*ChangeTracking.*"))
    ops += ",extractChanges";
%><r:ops names="<%= ops %>"/>
<r:json name="serviceInfo" links="true"/>
