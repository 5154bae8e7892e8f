<%-- JSON written by a page (request attribute jspPage under /www/client), wrapped in callback(...) when the request names one. --%>
<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest" %><%
  RRequest rreq = RRequest.getInstance(request);
  String callback = rreq.param(RRequest.CALLBACK);
  if (callback != null && !callback.matches("[\\w.$]+"))
    callback = null;
%><%= callback == null ? "" : callback + "(" %><jsp:include page='<%= "/www/client" + rreq.get("jspPage") %>'/><%= callback == null ? "" : ");" %>
