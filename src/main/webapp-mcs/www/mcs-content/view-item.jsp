<%@ page session="false" contentType="text/html; charset=UTF-8" import="com.esri.commons.web.rest.JspObject,com.esri.mcs.data.*" %>
<% JspObject it = (JspObject) request.getAttribute("it"); Item item = (Item) it.getObject(); String itemUrl = request.getContextPath() + "/content/items/" + item.getId(); %>
<%@ include file="/www/commons/header.jspf" %>
<h3>Item <%= item.getContentFileName() %></h3>
<% if (item.getThumbnailUri() != null) { %><img src="<%= item.getThumbnailUri() %>"/><% } %>
<ul>
  <li>Id: <%= item.getId() %></li>
  <li>Type: <%= item.getRootFolderType() %> (<%= item.getPackageType() %>)</li>
  <li>Folder: <%= item.getFolder() %></li>
  <li>Uploaded: <%= item.getPackageUploadedDate() %>, <%= item.getPackageSize() %> bytes</li>
<% if (item.getItemInfoDetails() != null) for (java.util.Map.Entry<String, String> e : item.getItemInfoDetails().entrySet()) { %>
  <li><%= e.getKey() %>: <%= e.getValue() %></li>
<% } %>
</ul>
<p><a href="<%= itemUrl %>/data">Data</a> | <a href="<%= itemUrl %>/info/iteminfoxml">Item info</a></p>
</body>
</html>
