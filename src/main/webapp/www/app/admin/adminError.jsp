<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.handler.root.admin.AdminUtil" %>
<p><%= AdminUtil.getDiscoveryRestAdminLink(RRequest.getInstance(request)) %>.</p>
<p>This resource answers JSON only: add <a href="?f=json">f=json</a>.</p>
<r:json name="error"/>
