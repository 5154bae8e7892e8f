<%-- A stream service; the broadcast page only for those who may broadcast. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest" %>
<r:json name="arcgisViewerURL" links="true"/>
<% if (Boolean.TRUE.equals(RRequest.getInstance(request).get("canBroadcast"))) { %><r:json name="broadcastJSPUrl" links="true"/><% } %>
<r:json name="canBroadcast" links="true"/>
<r:json name="jsViewerURL" links="true"/>
<r:json name="serviceInfo" links="true"/>
<r:json name="subscribeJSPUrl" links="true"/>
