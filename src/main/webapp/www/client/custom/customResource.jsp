<%-- A resource of a custom server object: its child resources and operations, then its description. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.handler.custom.CustomRequest" %><%
  CustomRequest ext = (CustomRequest) RRequest.getInstance(request).get("customRequest");
%><r:ops label="Child Resources" names='<%= ext.getNonCollectionChildResourceNames() == null ? "" : String.join(",", ext.getNonCollectionChildResourceNames()) %>'/>
<r:ops names='<%= ext.getSupportedOperationNames() == null ? "" : String.join(",", ext.getSupportedOperationNames()) %>'/>
<r:json name="customResource"/>
