<%@ page session="false" contentType="text/html; charset=UTF-8" import="com.esri.commons.web.rest.JspObject,com.esri.mcs.data.*" %>
<% JspObject it = (JspObject) request.getAttribute("it"); Folders folders = (Folders) it.getObject(); %>
<%@ include file="/www/commons/header.jspf" %>
<h3>Folders of <%= folders.getParentFolder().getName() %></h3>
<ul>
<% if (folders.getFolders() != null) for (Folder folder : folders.getFolders()) { %>
  <li><a href="<%= request.getContextPath() + "/content/" + folders.getParentFolder().getName() + "/" + folder.getName() %>"><%= folder.getLabel() %></a></li>
<% } %>
</ul>
</body>
</html>
