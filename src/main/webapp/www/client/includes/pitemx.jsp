<%-- f=pitemx of a service: the item that describes it (type, name, url). --%>
<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="org.json.JSONObject,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientUrlUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  String name = rreq.getNamedToken("serviceName");
  String url = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq, name, rreq.getNamedToken("serviceType"), false);
%><%= new JSONObject().put("type", rreq.get("serviceType")).put("name", name).put("title", name.replaceAll(".*/", "")).put("url", url)
  .put("version", rreq.param("v", "")).toString(2) %>
