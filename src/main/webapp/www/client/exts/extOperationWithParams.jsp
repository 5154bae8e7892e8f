<%-- An operation of a server object extension: a form with the parameters its schema declares, then its answer. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.handler.exts.ExtRequest" %><%
  ExtRequest ext = (ExtRequest) RRequest.getInstance(request).get("extRequest");
%><r:form fields='<%= String.join(",", ext.getOperationParameters()) %>' method='<%= ext.isPostOnlyOperation() ? "post" : "get" %>'/>
<r:json name="extResponse"/>
