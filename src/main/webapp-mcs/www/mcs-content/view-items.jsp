<%@ page session="false" contentType="text/html; charset=UTF-8" import="com.esri.commons.web.rest.JspObject,com.esri.mcs.data.*" %>
<% JspObject it = (JspObject) request.getAttribute("it"); Items items = (Items) it.getObject(); Folder folder = items.getFolder(); %>
<%@ include file="/www/commons/header.jspf" %>
<h3>Items of <%= folder.getName() %></h3>
<ul>
<% if (items.getItems() != null) for (Item item : items.getItems()) { %>
  <li><a href="<%= request.getContextPath() + "/content/" + folder.getParentFolder().getName() + "/" + folder.getName() + "/items/" + item.getId() %>"><%= item.getContentFileName() %></a>
    (<%= item.getRootFolderType() %>, <%= item.getPackageUploadedDate() %>)</li>
<% } %>
</ul>
</body>
</html>
