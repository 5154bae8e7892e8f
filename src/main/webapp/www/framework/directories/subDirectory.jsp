<%-- A folder of a server directory: its subfolders and files. --%>
<%@ page pageEncoding="UTF-8" import="org.json.*,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil" %><%
  JSONObject dir = (JSONObject) RRequest.getInstance(request).get("subDirectoryResponse");
  for (String kind : new String[] { "folders", "files" }) {
    JSONArray a = dir.optJSONArray(kind);
%><h3><%= kind.equals("folders") ? "Folders" : "Files" %>:</h3><ul><% for (int i = 0; a != null && i < a.length(); i++) { JSONObject o = a.getJSONObject(i); %>
<li><a href="<%= RUtil.encodeHtml(o.optString("url")) %>"><%= RUtil.encodeHtml(o.optString("name")) %></a></li><% } %></ul><% } %>
