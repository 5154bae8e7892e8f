<%-- The error page of every non-JSON request that fails: status, message and details. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.*,com.esri.arcgis.rest.framework.util.RUtil" %><%
  Object ex = request.getAttribute(RRequest.EXCEPTION);
  RRequest rreq = RRequest.getInstance(request);
  String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<p><b>REST Services Directory</b> | <a href="<%= ctx %>/services">Home</a></p>
<hr/>
<h2>Error: <%= ex instanceof HttpException ? ((HttpException) ex).getErrorCode() : response.getStatus() %></h2>
<p><%= ex instanceof Throwable ? RUtil.encodeHtml(((Throwable) ex).getMessage()) : "" %></p>
<% if (rreq != null && !rreq.getErrorMessages().isEmpty()) { %><ul><% for (String m : rreq.getErrorMessages()) { %><li><%= RUtil.encodeHtml(m) %></li><% } %></ul><% } %>
</body>
</html>
