<%-- The domains of a knowledge graph's data model: the list links add and each domain, a named domain its operations. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientAppUtil,com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient,java.nio.charset.StandardCharsets,org.json.JSONObject" %><%
  RRequest rreq = RRequest.getInstance(request);
  boolean list = rreq.getNamedToken("DomainName") == null;
  StringBuilder names = new StringBuilder();
  if (list) { // the domains of the data model, keyed by name
    JSONObject model = new JSONObject(new String(new KnowledgeServiceClient(rreq.getNamedToken("serviceName"))
        .handleRequest("", "queryDataModel", new JSONObject(), ClientAppUtil.createAGSInput(rreq)).getResponse(), StandardCharsets.UTF_8));
    for (String d : model.optJSONObject("domains", new JSONObject()).keySet())
      names.append(',').append(RUtil.encodeUrl(d, false).replace("+", "%20"));
  }
%><r:ops names='<%= list ? "add" : "update,delete" %>'/><% if (list) { %><r:ops label="Domains" names="<%= names.toString() %>"/><% } %>
