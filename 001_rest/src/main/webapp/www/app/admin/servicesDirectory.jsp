<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest" %><%
  boolean disabled = Boolean.TRUE.equals(RRequest.getInstance(request).get("disabled"));
%><p><b>Services directory:</b> <%= disabled ? "disabled" : "enabled" %></p>
<r:ops names="enable,disable"/>
<r:json name="servicesDirectoryResponse"/>
