<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  JSONObject item = (JSONObject) RRequest.getInstance(request).get("itemInfo");
%><r:ops label="Resources" names='<%= "iteminfo?f=html," + (item != null && item.has("thumbnail") ? "thumbnail," : "") + "metadata" %>'/>
