// Stand-in for the GIS engine's SOAP side of its server objects, used by the web catalog (009): the service
// catalog object (service list, service and catalog WSDL) and the SOAP request handlers of the map and geocode
// server objects. They answer from the sample site (SampleSite): a SOAP envelope whose body names the operation.
package gishost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.location.IGeocodeServer;
import com.esri.arcgis.server.IServiceCatalog;
import com.esri.arcgis.server.IServiceCatalogAdmin;
import com.esri.arcgis.server.IServiceDescription;
import com.esri.arcgis.system.IRequestHandler;

public class SoapObjects {
	static final String NS = "http://www.esri.com/schemas/ArcGIS/9.3";
	static final List<String> CATALOG_OPS = Arrays.asList("GetServiceDescriptions", "GetMessageVersion", "RequiresTokens");
	static final List<String> MAP_OPS = Arrays.asList("GetDefaultMapName", "GetMapCount", "GetServerInfo", "QueryFeatureCount", "QueryFeatureData");
	static final List<String> GEOCODE_OPS = Arrays.asList("GetAddressFields", "GeocodeAddress");

	/** The service catalog object ("esriServer.ServiceCatalog"). */
	public static class Catalog implements IServiceCatalog, IServiceCatalogAdmin, IRequestHandler {
		public IServiceDescription createServiceDescription() {
			return new Description();
		}

		public byte[] getDescriptionDocument(String name, String type, String url) throws IOException {
			SampleSite.Service s = ComServer.service(name, type);
			// Only map and geocode services get a description here, and any other type fails; the
			// engine also describes other server object types, such as GP services.
			List<String> ops = s.type.equals("MapServer") ? MAP_OPS : s.type.equals("GeocodeServer") ? GEOCODE_OPS : null;
			if (ops == null)
				throw new AutomationException("No SOAP description for " + s.type);
			return wsdl(s.name + "_" + s.type, ops, url);
		}

		public byte[] getCatalogDescriptionDocument(String name, String url) {
			return wsdl(name, CATALOG_OPS, url);
		}

		public String handleStringRequest(String capabilities, String request) throws IOException {
			Element op = operation(request);
			if (op == null)
				return fault("Not a SOAP request");
			StringBuilder r = new StringBuilder();
			switch (op.getLocalName()) {
			case "GetServiceDescriptions":
				r.append("<ServiceDescriptions>");
				for (SampleSite.Service s : SampleSite.services())
					r.append("<ServiceDescription><Name>").append(esc(s.name)).append("</Name><Type>").append(esc(s.type))
							.append("</Type></ServiceDescription>");
				r.append("</ServiceDescriptions>");
				break;
			case "GetMessageVersion":
				r.append("esriSOAPMessageVersionV93");
				break;
			// Always answers false here; a real server answers true when token-based security is
			// turned on.
			case "RequiresTokens":
				r.append("false");
				break;
			default:
				return fault("Unsupported operation " + op.getLocalName());
			}
			return reply(op, r);
		}
	}

	static class Description implements IServiceDescription {
		private String name, type, url;

		public void setName(String name) { this.name = name; }

		public void setType(String type) { this.type = type; }

		public void setURL(String url) { this.url = url; }

		public String getName() { return name; }

		public String getType() { return type; }

		public String getURL() { return url; }
	}

	/** A geocode server object: matches an address against the service's addresses in the sample site. */
	public static class Geocoder implements IGeocodeServer, IRequestHandler, com.esri.arcgis.server.IServerObject {
		final SampleSite.Service service;

		Geocoder(SampleSite.Service service) {
			this.service = service;
		}

		public String handleStringRequest(String capabilities, String request) throws IOException {
			Element op = operation(request);
			if (op == null)
				return fault("Not a SOAP request");
			StringBuilder r = new StringBuilder();
			if (op.getLocalName().equals("GetAddressFields")) {
				r.append("<FieldArray><Field><Name>Street</Name></Field><Field><Name>City</Name></Field></FieldArray>");
			} else if (op.getLocalName().equals("GeocodeAddress")) {
				String street = "", city = "";
				for (Node n = op.getElementsByTagNameNS("*", "PropertySetProperty").item(0); n != null; n = n.getNextSibling())
					if (n instanceof Element) {
						String key = text((Element) n, "Key"), value = text((Element) n, "Value");
						if ("Street".equalsIgnoreCase(key)) street = value;
						if ("City".equalsIgnoreCase(key)) city = value;
					}
				String[] hit = null;
				String list = raw().getProperty(service.name + "/" + service.type + ".addresses", "");
				for (String a : list.split(";")) {
					String[] f = a.split("\\|");
					if (f.length == 4 && !street.isEmpty() && f[0].equalsIgnoreCase(street.trim())
							&& (city.isEmpty() || f[1].equalsIgnoreCase(city.trim())))
						hit = f;
				}
				r.append("<PropertyArray>").append(property("Status", hit == null ? "U" : "M"));
				if (hit != null)
					r.append(property("Score", "100")).append(property("Match_addr", hit[0] + ", " + hit[1]))
							.append(property("X", hit[2])).append(property("Y", hit[3]));
				r.append("</PropertyArray>");
			} else {
				return fault("Unsupported operation " + op.getLocalName());
			}
			return reply(op, r);
		}
	}

	/** The map server object's SOAP answers: its map, layers and the layers' features. */
	static String map(SampleSite.Service s, String capabilities, String request) throws IOException {
		Element op = operation(request);
		if (op == null)
			return fault("Not a SOAP request");
		StringBuilder r = new StringBuilder();
		switch (op.getLocalName()) {
		case "GetDefaultMapName":
			r.append("Layers");
			break;
		case "GetMapCount":
			r.append(1);
			break;
		case "GetServerInfo":
			r.append("<Name>Layers</Name><MapLayerInfos>");
			for (SampleSite.LayerInfo l : s.layers)
				r.append("<MapLayerInfo><LayerID>").append(l.id).append("</LayerID><Name>").append(esc(l.name))
						.append("</Name></MapLayerInfo>");
			r.append("</MapLayerInfos>");
			break;
		case "QueryFeatureCount":
		case "QueryFeatureData":
			// The query filter sent in the request is ignored, so both the count and the data
			// cover all rows of the layer; the engine applies the filter's where clause and
			// spatial filter.
			SampleSite.LayerInfo layer = null;
			for (SampleSite.LayerInfo l : s.layers)
				if (String.valueOf(l.id).equals(text(op, "LayerID")))
					layer = l;
			if (layer == null)
				return fault("No layer " + text(op, "LayerID"));
			if (op.getLocalName().equals("QueryFeatureCount")) {
				r.append(layer.rows.size());
				break;
			}
			r.append("<Fields>");
			for (SampleSite.Field f : layer.fields)
				r.append("<Field><Name>").append(esc(f.name)).append("</Name></Field>");
			r.append("</Fields><Records>");
			for (String[] row : layer.rows) {
				r.append("<Record><Values>");
				for (String v : row)
					r.append("<Value>").append(esc(v)).append("</Value>");
				r.append("</Values></Record>");
			}
			r.append("</Records>");
			break;
		default:
			return fault("Unsupported operation " + op.getLocalName());
		}
		return reply(op, r);
	}

	/** The operation element of a SOAP request, or null when the request is not SOAP. */
	static Element operation(String request) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement();
			Node body = env.getElementsByTagNameNS("*", "Body").item(0);
			for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					return (Element) n;
		} catch (Exception e) {
			// not XML
		}
		return null;
	}

	static String text(Element e, String name) {
		Node n = e.getElementsByTagNameNS("*", name).item(0);
		return n == null ? null : n.getTextContent().trim();
	}

	static String property(String key, String value) {
		return "<PropertySetProperty><Key>" + esc(key) + "</Key><Value>" + esc(value) + "</Value></PropertySetProperty>";
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	static String reply(Element op, CharSequence result) {
		return envelope("<tns:" + op.getLocalName() + "Response xmlns:tns=\"" + NS + "\"><Result>" + result + "</Result></tns:"
				+ op.getLocalName() + "Response>");
	}

	static String fault(String message) {
		return envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(message) + "</faultstring></soap:Fault>");
	}

	/**
	 * The WSDL built here lists only the operation names, with no types or messages, unlike the
	 * full WSDL documents the engine publishes for its services.
	 */
	static byte[] wsdl(String name, List<String> ops, String url) {
		StringBuilder w = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS
				+ "\" name=\"" + name + "\">\n  <portType name=\"" + name + "Port\">\n");
		for (String op : ops)
			w.append("    <operation name=\"").append(op).append("\"/>\n");
		w.append("  </portType>\n  <binding name=\"").append(name).append("Binding\" type=\"tns:").append(name)
				.append("Port\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/></binding>\n  <service name=\"")
				.append(name).append("\"><port name=\"").append(name).append("Port\" binding=\"tns:").append(name)
				.append("Binding\"><soap:address location=\"").append(url).append("\"/></port></service>\n</definitions>\n");
		return w.toString().getBytes(StandardCharsets.UTF_8);
	}

	static Properties raw() throws IOException {
		Properties p = new Properties();
		try (InputStream in = SampleSite.class.getResourceAsStream("sample-site.properties")) {
			p.load(in);
		}
		return p;
	}
}
