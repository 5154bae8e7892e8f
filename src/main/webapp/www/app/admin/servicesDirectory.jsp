<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest" %><%
  boolean disabled = Boolean.TRUE.equals(RRequest.getInstance(request).get("disabled"));
  String sd = request.getContextPath() + "/admin/servicesdirectory";
%><p><b>Services directory:</b> <%= disabled ? "disabled" : "enabled" %></p>
<p><b>Supported Operations:</b> <a href="<%= sd %>/enable">enable</a> <a href="<%= sd %>/disable">disable</a></p>
<r:json name="servicesDirectoryResponse"/>
