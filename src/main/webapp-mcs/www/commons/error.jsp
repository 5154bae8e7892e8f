<%@ page session="false" contentType="text/html; charset=UTF-8" import="com.esri.commons.web.rest.JspObject" %>
<% JspObject it = (JspObject) request.getAttribute("it"); %>
<%@ include file="/www/commons/header.jspf" %>
<h3>Error <%= it.getResources().get("errorCode") %></h3>
<p><%= it.getResources().get("errorMessage") %></p>
</body>
</html>
