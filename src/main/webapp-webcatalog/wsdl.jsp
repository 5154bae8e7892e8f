<%@ page contentType="text/xml; charset=UTF-8" import="java.io.File,java.util.Properties,com.esri.arcgis.webcatalog.*,com.esri.arcgis.server.*" %><%
// WSDL: wsdl.jsp?name=<service>[&type=<type>] gives the WSDL of a configured service, wsdl.jsp that of the catalog.
Properties props = Util.getProperties(new File(application.getRealPath("/WEB-INF/classes/arcgis_webapps.properties")));
AgsServer.setAgsAuth(props);
AgsServer ags = new AgsServer();
WebService webService = new WebService();
IServerContext context = ags.getServerContext(ags.getServerConnection(props.getProperty("server")));
IServiceCatalogAdmin admin = context == null ? null : webService.getServiceCatalogAdmin(ags.getServiceCatalog(context));
String name = request.getParameter("name");
String type = request.getParameter("type");
byte[] wsdl = null;
if (admin != null && name == null) {
	String catalogUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
			+ request.getContextPath() + "/services";
	wsdl = webService.getCatalogWSDL(admin, CatalogInfo.getCatalogInfo(catalogUrl));
} else if (admin != null) {
	for (Object o : ServiceInfo.getServiceInfos(props)) {
		ServiceInfo info = (ServiceInfo) o;
		if (name.equalsIgnoreCase(info.getName()) && (type == null || type.equalsIgnoreCase(info.getType())))
			wsdl = webService.getServiceWSDL(admin, info);
	}
}
if (wsdl == null) {
	response.sendError(404, "No WSDL for " + name);
	return;
}
out.clear();
out.write(new String(wsdl, "UTF-8"));
%>
