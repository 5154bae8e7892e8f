<%@ page contentType="text/html; charset=UTF-8" import="java.io.File,java.util.Properties,com.esri.arcgis.webcatalog.*" %>
<% Properties props = Util.getProperties(new File(application.getRealPath("/WEB-INF/classes/arcgis_webapps.properties"))); %>
<html>
<head><title>Web catalog</title></head>
<body>
<h1>Web catalog</h1>
<p>Service catalog: SOAP at <a href="services">services</a>, <a href="wsdl.jsp">WSDL</a></p>
<table border="1">
<tr><th>Name</th><th>Type</th><th>SOAP URL</th><th>WSDL</th></tr>
<% for (Object o : ServiceInfo.getServiceInfos(props)) { ServiceInfo info = (ServiceInfo) o; %>
<tr><td><%= info.getName() %></td><td><%= info.getType() %></td><td><%= info.getUrl() %></td>
<td><a href="wsdl.jsp?name=<%= info.getName() %>&amp;type=<%= info.getType() %>">WSDL</a></td></tr>
<% } %>
</table>
</body>
</html>
