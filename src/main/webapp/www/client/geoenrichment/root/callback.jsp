<%-- The geoenrichment provider's JSON answer (request attribute response) wrapped in the callback it names. --%>
<%@ page contentType="application/javascript; charset=UTF-8" trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="org.json.JSONObject,com.esri.arcgis.rest.framework.RRequest" %><%
  JSONObject res = new JSONObject(RRequest.getInstance(request).get("response").toString());
  String callback = String.valueOf(res.remove("callback"));
%><%= callback.matches("[\\w.$]+") ? callback : "callback" %>(<%= res.toString() %>);
