/*
 * Tests the faces-config editing of the IDE plug-in on a fresh copy of the sample JSF project in a
 * temporary folder for each test. addServices and removeServices go through ArcGISFacesConfig the
 * way the add-service dialog does: parse into context and server lists, change the first web
 * context, then update and saveandclose. The results are checked by parsing the written file with
 * XPath, matching elements by local-name() so that namespaces in the file do not matter. The IMS
 * and graphics tests instead write extra beans into the XML text and read them back with parse.
 */
package com.esri.arcgis.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import example.ide.IdeHostExample;

/** The faces-config edits of the IDE plug-in, on the sample JSF project, checked on the written XML. */
class ArcGISFacesConfigTest {
	/**
	 * An instance field annotated with TempDir gets a new directory for each test, so no test sees
	 * files written by another.
	 */
	@TempDir
	Path temp;
	IProject project;
	File facesConfig;

	@BeforeEach
	void project() throws Exception {
		// The host keeps its state under temp/state, so it also starts from an empty folder in
		// each test.
		IdeHostExample.startHost(temp.resolve("state").toFile());
		File folder = IdeHostExample.copySample(temp.resolve("mapapp").toFile());
		project = IdeHostExample.project(folder);
		facesConfig = new File(folder, "WebContent/WEB-INF/faces-config.xml");
	}

	/** What the add-service dialog hands back: services of one local server added to the web context. */
	private void addServices(String... names) {
		addServices(false, names);
	}

	/** The same with the services of one internet server (SOAP catalog) that needs a user. */
	private void addServices(boolean internet, String... names) {
		// Each call builds a new config object that parses the current file, so successive calls
		// build on what the previous call wrote.
		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		ArrayList<GISServer> contexts = new ArrayList<>(), servers = new ArrayList<>();
		// parse fills contexts with the file's web contexts; these helpers always edit the first
		// one.
		config.parse(contexts, servers);
		String url = "http://gishost:8399/arcgis/services";
		// One server object is shared by every service added in this call, and both kinds carry
		// the same user name and password; that is why a single user bean, agsUser1, is expected.
		GISServer server = internet ? new ArcGISInternetServer(url, "editor", "s3cret", false)
				: new ArcGISLocalServer("gishost", "editor", "s3cret", "WORKGROUP", false);
		for (String name : names) {
			// An internet service is addressed by the catalog URL plus its name and /MapServer,
			// while a local one is addressed by its name alone.
			GISService service = internet ? new ArcGISInternetService(url + "/" + name + "/MapServer", name, "MapServer")
					: new ArcGISLocalService(name, "MapServer");
			contexts.get(0).add(service);
			service.setServer(server);
		}
		// An empty first list means nothing is deleted; the additions reach the file through the
		// changed contexts.
		config.update(new ArrayList<>(), contexts);
		config.saveandclose();
	}

	/** Parses the config, takes the named services out of the web context and writes the result. */
	private void removeServices(String... names) {
		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		ArrayList<GISServer> contexts = new ArrayList<>(), servers = new ArrayList<>();
		config.parse(contexts, servers);
		ArrayList<GISService> deleted = new ArrayList<>();
		// Services are matched by label; each match goes into deleted and out of the context, and
		// update then takes the beans of the deleted services out of the file.
		for (Object o : contexts.get(0).getChildren())
			if (Arrays.asList(names).contains(((GISService) o).getLabel())) {
				deleted.add((GISService) o);
				contexts.get(0).remove((GISService) o);
			}
		config.update(deleted, contexts);
		config.saveandclose();
	}

	private String xpath(String expression) throws Exception {
		// The file is parsed again on every call, so each check sees what was last written.
		// evaluate returns the text of the first match, or an empty string when nothing matches.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(facesConfig);
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}

	private int count(String expression) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(facesConfig);
		// Counts the matching nodes, giving 0 when none match, which the removal tests use to show
		// that a bean is gone.
		return ((NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, doc, XPathConstants.NODESET)).getLength();
	}

	/**
	 * local-name() matches the element whatever namespace prefix it is written with.
	 */
	private static final String BEAN = "//*[local-name()='managed-bean']";

	private String bean(String name) {
		// The name is placed inside single quotes as given, so it must not contain an apostrophe.
		return BEAN + "[*[local-name()='managed-bean-name']='" + name + "']";
	}

	private String property(String bean, String property) {
		// Selects the value child of the managed property with that property-name inside the named
		// bean.
		return bean(bean) + "/*[local-name()='managed-property'][*[local-name()='property-name']='" + property + "']/*[local-name()='value']";
	}

	@Test
	void addServicesWritesUserResourceAndLayerDefinitionBeans() throws Exception {
		addServices("Cities", "Parcels");

		assertEquals("com.esri.adf.web.ags.data.AGSUser", xpath(bean("agsUser1") + "/*[local-name()='managed-bean-class']"));
		assertEquals("editor", xpath(property("agsUser1", "userName")));
		// The password is stored encrypted: the next lines check that the stored text differs from
		// the plain password and that Cryptographer decrypts it back.
		assertEquals("true", xpath(property("agsUser1", "passwordEncrypted")));
		String password = xpath(property("agsUser1", "password"));
		assertTrue(!password.equals("s3cret") && new Cryptographer().decrypt(password).equals("s3cret"));
		// The resource bean refers to the user bean through the EL expression #{agsUser1}.
		assertEquals("#{agsUser1}", xpath(property("ags1", "user")));
		// Local resource beans are numbered ags1, ags2 in the order the names were given.
		assertEquals("Cities", xpath(property("ags1", "serverObjectName")));
		assertEquals("Parcels", xpath(property("ags2", "serverObjectName")));
		// the web context names both resources
		assertEquals(2, count(bean("mapContext") + "//*[local-name()='map-entry'][starts-with(*[local-name()='value'],'#{ags')]"));
		// one layer definition per layer of the queryable map services: Cities has 3, Parcels 1
		assertEquals(4, count(BEAN + "[*[local-name()='managed-bean-class']='com.esri.adf.web.data.query.LayerDefinition']"));
	}

	@Test
	void removingOneServiceTakesItsBeansOutAndKeepsTheSharedUser() throws Exception {
		// Internet resources are named agsws<n>, and both point at the shared agsUser1.
		addServices(true, "Cities", "Parcels");
		assertEquals("#{agsUser1}", xpath(property("agsws2", "user")));
		removeServices("Cities");

		// Removing Cities takes out agsws1 and its layer definitions, leaving only the single
		// layer definition of Parcels.
		assertEquals(0, count(bean("agsws1")));
		assertEquals(1, count(bean("agsws2")));
		assertEquals(1, count(BEAN + "[*[local-name()='managed-bean-class']='com.esri.adf.web.data.query.LayerDefinition']"));
		assertEquals(1, count(bean("agsUser1")), "Parcels still refers to the user bean");

		// Once the last service that refers to the user is removed, the user bean and the
		// remaining layer definition go too.
		removeServices("Parcels");
		assertEquals(0, count(bean("agsUser1")));
		assertEquals(0, count(BEAN + "[*[local-name()='managed-bean-class']='com.esri.adf.web.data.query.LayerDefinition']"));
	}

	@Test
	void addWebContextActionWritesANewContextBean() throws Exception {
		ArcGISFacesAction action = new ArcGISFacesAction();
		// The action runs against an editor opened on the project's faces-config; the sample
		// already holds mapContext, and the new bean is expected as mapContext1.
		action.setActiveEditor(null, IdeHostExample.editor(project.getFile("WebContent/WEB-INF/faces-config.xml"), null));
		action.run(null);

		assertEquals("com.esri.adf.web.data.WebContext", xpath(bean("mapContext1") + "/*[local-name()='managed-bean-class']"));
		// The new web context bean is written with request scope.
		assertEquals("request", xpath(bean("mapContext1") + "/*[local-name()='managed-bean-scope']"));
	}

	@Test
	void localMapServiceListsItsLayersAndFields() {
		// No config file is involved here: the service lists its layers and fields through the
		// server it is given.
		ArcGISLocalServer server = new ArcGISLocalServer("gishost", "editor", "s3cret", "WORKGROUP", false);
		ArcGISLocalService service = new ArcGISLocalService("Cities", "MapServer");
		service.setServer(server);

		Layer[] layers = service.getLayers();
		assertEquals(Arrays.asList("Cities", "Rivers", "States"), Arrays.stream(layers).map(Layer::getLabel).toList());
		// Layer type 1 is what the assertion message calls a point layer.
		assertEquals(1, layers[0].getType(), "point layer");
		List<String> fields = Arrays.stream(layers[0].getFields()).map(GISField::getLabel).toList();
		assertEquals(Arrays.asList("OBJECTID", "NAME", "POPULATION", "FOUNDED", "SHAPE"), fields);
		// The unique values of NAME in layer 0 are expected in exactly this order.
		assertEquals(Arrays.asList("Redlands", "Denver", "Boulder"), service.getUniqueValues(0, "NAME"));
	}

	@Test
	void localImsServiceWrittenWithItsPortIsReadBack() throws Exception {
		ArrayList<GISServer> contexts = new ArrayList<>(), servers = new ArrayList<>();
		// Adds a port property with the value 5300 to the IMS bean before parsing.
		parseWithImsService("<managed-property><property-name>port</property-name><value>5300</value></managed-property>", contexts, servers);

		// parse rebuilds the service under the first context together with an ArcIMSLocal server
		// carrying the hostName and port from the bean.
		ArcIMSLocal server = (ArcIMSLocal) ((GISService) contexts.get(0).getChildren()[0]).getServer();
		assertEquals("imshost", server.getHost());
		assertEquals(5300, server.getPort());
		assertNotNull(servers.get(0));
	}

	@Test
	void imsServiceWrittenWithoutItsPortIsReadBack() throws Exception {
		ArrayList<GISServer> contexts = new ArrayList<>(), servers = new ArrayList<>();
		// An empty string adds no port property, and the host must still be read.
		parseWithImsService("", contexts, servers);

		assertEquals("imshost", ((ArcIMSLocal) ((GISService) contexts.get(0).getChildren()[0]).getServer()).getHost());
	}

	private void parseWithImsService(String portProperty, ArrayList<GISServer> contexts, ArrayList<GISServer> servers) throws Exception {
		// Adds an AIMSMapResource bean named aims1 before the closing tag, and replaces the
		// sample's empty map-entries element with an entry pointing at it. If the sample does not
		// contain exactly <map-entries/>, no entry is added.
		String xml = Files.readString(facesConfig.toPath()).replace("</faces-config>",
				"<managed-bean><managed-bean-name>aims1</managed-bean-name>"
						+ "<managed-bean-class>com.esri.adf.web.aims.data.AIMSMapResource</managed-bean-class>"
						+ "<managed-bean-scope>none</managed-bean-scope>"
						+ "<managed-property><property-name>serviceName</property-name><value>Cities</value></managed-property>"
						+ "<managed-property><property-name>hostName</property-name><value>imshost</value></managed-property>"
						+ portProperty
						+ "</managed-bean></faces-config>")
				.replace("<map-entries/>", "<map-entries><map-entry><key>aims1</key><value>#{aims1}</value></map-entry></map-entries>");
		Files.writeString(facesConfig.toPath(), xml);

		// Reads the edited file back and closes it without calling saveandclose.
		ArcGISFacesConfig config = new ArcGISFacesConfig(project, true);
		config.parse(contexts, servers);
		config.close();
	}

	@Test
	void aResourceOfAnotherKindKeepsTheBeanNameOfTheServiceBeforeIt() throws Exception {
		addServices("Cities");
		// Appends a GraphicsResource bean, graphics1, and splits the ags1 map entry so that a
		// graphics1 entry follows it in the web context.
		String xml = Files.readString(facesConfig.toPath()).replace("</faces-config>",
				"<managed-bean><managed-bean-name>graphics1</managed-bean-name>"
						+ "<managed-bean-class>com.esri.adf.web.data.GraphicsResource</managed-bean-class>"
						+ "<managed-bean-scope>none</managed-bean-scope></managed-bean></faces-config>")
				.replace("<value>#{ags1}</value>", "<value>#{ags1}</value></map-entry><map-entry><key>graphics1</key><value>#{graphics1}</value>");
		Files.writeString(facesConfig.toPath(), xml);

		ArcGISFacesConfig config = new ArcGISFacesConfig(project, true);
		ArrayList<GISServer> contexts = new ArrayList<>(), servers = new ArrayList<>();
		config.parse(contexts, servers);
		config.close();

		// Only the ags1 service comes back as a child of the context, still under its own bean
		// name, even though graphics1 now sits after it.
		assertEquals(1, contexts.get(0).getChildren().length);
		assertEquals("ags1", ((GISService) contexts.get(0).getChildren()[0]).getBeanname());
	}
}
