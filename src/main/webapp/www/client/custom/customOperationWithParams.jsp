<%-- An operation of a custom server object: a form with the parameters its schema declares, then its answer. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.handler.custom.CustomRequest" %><%
  CustomRequest ext = (CustomRequest) RRequest.getInstance(request).get("customRequest");
%><r:form fields='<%= String.join(",", ext.getOperationParameters()) %>' method='<%= ext.isPostOnlyOperation() ? "post" : "get" %>'/>
<r:json name="customResponse"/>
