<%@ page contentType="text/xml; charset=UTF-8" import="java.io.File,java.util.Properties,com.esri.arcgis.webcatalog.*,com.esri.arcgis.server.*,com.esri.arcgis.system.IRequestHandler" %><%
// SOAP relay: a request posted to /services/<name>/<type> goes to that MapServer or GeocodeServer object,
// one posted to /services goes to the service catalog; the server object's reply is sent back.
Properties props = Util.getProperties(new File(application.getRealPath("/WEB-INF/classes/arcgis_webapps.properties")));
AgsServer.setAgsAuth(props);
AgsServer ags = new AgsServer();
IServerConnection connection = ags.getServerConnection(props.getProperty("server"));
IRequestHandler handler = null;
String path = request.getPathInfo();
if (path == null || path.equals("/")) {
	IServerContext context = ags.getServerContext(connection);
	if (context != null)
		handler = ags.getRequestHandler(ags.getServiceCatalog(context));
} else {
	String[] nameType = path.substring(1).split("/");
	IServerContext context = nameType.length == 2 ? ags.getServerContext(connection, nameType[0], nameType[1]) : null;
	if (context != null)
		handler = ags.getRequestHandler(context, nameType[1]);
}
if (handler == null) {
	response.sendError(404, "No such service: " + path);
	return;
}
HttpSoapHandler soap = new HttpSoapHandler();
soap.sendSoapResponse("", soap.getSoapRequest(request), handler, out);
%>
