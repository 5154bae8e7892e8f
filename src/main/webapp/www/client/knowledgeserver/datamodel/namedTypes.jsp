<%-- The named types of a knowledge graph's data model: the list links add and each entity and relationship type, a named type its operations. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientAppUtil,com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient,java.nio.charset.StandardCharsets,org.json.JSONArray,org.json.JSONObject" %><%
  RRequest rreq = RRequest.getInstance(request);
  boolean list = rreq.getNamedToken("NamedType") == null;
  StringBuilder names = new StringBuilder();
  if (list) {
    JSONObject model = new JSONObject(new String(new KnowledgeServiceClient(rreq.getNamedToken("serviceName"))
        .handleRequest("", "queryDataModel", new JSONObject(), ClientAppUtil.createAGSInput(rreq)).getResponse(), StandardCharsets.UTF_8));
    for (String kind : new String[] { "entityTypes", "relationshipTypes" })
      for (Object t : model.optJSONArray(kind, new JSONArray()))
        names.append(',').append(RUtil.encodeUrl(((JSONObject) t).optString("name"), false).replace("+", "%20"));
  }
%><r:ops names='<%= list ? "add" : "update,delete" %>'/><% if (list) { %><r:ops label="Named Types" names="<%= names.toString() %>"/><% } %>
