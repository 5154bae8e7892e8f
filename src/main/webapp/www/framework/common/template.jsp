<%-- Every HTML page: the view's header, breadcrumbs, title, JSON and other links, error messages, then its content page. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.*,com.esri.arcgis.rest.framework.util.RUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  RView view = rreq.getView();
  String title = RUtil.encodeHtml(view.getTitle());
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<jsp:include page="<%= view.getHeaderJsp() %>"/>
<p><% for (Breadcrumb b : rreq.getBreadcrumbs()) { String name = RUtil.isEmptyString(b.getName()) ? RUtil.encodeHtml(b.getUrl().replaceAll(".*/", "")) : b.getName(); %>&gt; <a href="<%= RUtil.encodeHtml(b.getUrl()) %>"><%= name %></a> <% } %></p>
<h2><%= title %></h2>
<p><% if (view.getJsonUrl() != null) { %><a href="<%= RUtil.encodeHtml(view.getJsonUrl()) %>">JSON</a> <% }
  if (view.getApiRefUrl() != null) { %><a href="<%= RUtil.encodeHtml(view.getApiRefUrl()) %>" target="_blank">API Reference</a> <% }
  for (RLink l : view.getLinks()) { %><a href="<%= RUtil.encodeHtml(l.getUrl()) %>"<%= l.getTarget() == null ? "" : " target=\"" + l.getTarget() + "\"" %>><%= RUtil.encodeHtml(l.getName()) %></a> <% } %></p>
<% if (!rreq.getErrorMessages().isEmpty()) { %><ul><% for (String m : rreq.getErrorMessages()) { %><li><b>Error:</b> <%= RUtil.encodeHtml(m) %></li><% } %></ul><% } %>
<jsp:include page="<%= view.getContentJsp() %>"/>
</body>
</html>
