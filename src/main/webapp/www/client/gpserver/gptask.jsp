<%-- A geoprocessing task: its parameters, and the operation its execution type offers. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  JSONObject task = (JSONObject) RRequest.getInstance(request).get("taskInfo");
  boolean sync = task != null && "esriExecutionTypeSynchronous".equals(task.optString("executionType"));
%><r:ops names='<%= sync ? "execute" : "submitJob" %>'/>
<r:json name="taskInfo"/>
