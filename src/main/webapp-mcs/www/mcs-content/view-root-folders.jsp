<%@ page session="false" contentType="text/html; charset=UTF-8" import="com.esri.commons.web.rest.JspObject,com.esri.mcs.data.*" %>
<% JspObject it = (JspObject) request.getAttribute("it"); RootFolders rootFolders = (RootFolders) it.getObject(); %>
<%@ include file="/www/commons/header.jspf" %>
<h3>Root folders</h3>
<ul>
<% for (RootFolder folder : rootFolders.getRootFolders()) { %>
  <li><a href="<%= request.getContextPath() + "/content/" + folder.getName() %>"><%= folder.getName() %></a></li>
<% } %>
</ul>
</body>
</html>
