/*
 * Drives the task dialogs' faces-config writes against a copied sample project. Helpers first add
 * services to the project's first web context through ArcGISFacesConfig parse, update and
 * saveandclose: addLocal adds local services and addArcWeb adds catalog entries of one type.
 * offered then re-reads the config through a ServiceFilter to get the services a task dialog would
 * list. Each test builds managed beans with bean and task, saves, and checks the written file with
 * XPath queries built by property and CONTEXT_ATTRIBUTE. Every test starts from a fresh temp
 * folder, which is why ids such as task1 and ags1 are the first ones handed out.
 */
package com.esri.arcgis.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedPropertyType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ide.IdeHostExample;

/**
 * The task dialogs' jobs (print, query, search, find address, find place, geoprocessing, editing): the services
 * each dialog offers (the project's faces config read through the dialog's filter), then the faces-config calls
 * its OK makes with the values the dialog collects (the query dialog's own OK too), checked on the written XML.
 */
class TaskBeansTest {
	@TempDir
	Path temp;
	IProject project;
	File facesConfig;
	static final String URL = "http://gishost:8399/arcgis/services";

	/**
	 * Runs before each test: it starts the host on its own state folder and copies a fresh sample,
	 * so no test sees beans written by another.
	 */
	@BeforeEach
	void project() throws Exception {
		IdeHostExample.startHost(temp.resolve("state").toFile());
		File folder = IdeHostExample.copySample(temp.resolve("mapapp").toFile());
		project = IdeHostExample.project(folder);
		facesConfig = new File(folder, "WebContent/WEB-INF/faces-config.xml");
	}

	/** What the add-service dialog (also "Add Supporting Service") hands back: the services added to the web context. */
	private void addServices(GISServer server, GISService... services) {
		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		ArrayList<GISServer> contexts = new ArrayList<>(), servers = new ArrayList<>();
		config.parse(contexts, servers);
		for (GISService service : services) {
			contexts.get(0).add(service);
			service.setServer(server);
		}
		// The empty deleted list means this call only adds services.
		config.update(new ArrayList<>(), contexts);
		// saveandclose writes the changes to disk, so the later offered and xpath reads see the
		// added beans.
		config.saveandclose();
	}

	private void addLocal(String... namesAndTypes) {
		// All local services added in one call share this one server object.
		GISServer server = new ArcGISLocalServer("gishost", "editor", "s3cret", "WORKGROUP", false);
		GISService[] services = new GISService[namesAndTypes.length];
		for (int i = 0; i < services.length; i++)
			services[i] = new ArcGISLocalService(namesAndTypes[i].split("/")[0], namesAndTypes[i].split("/")[1]);
		addServices(server, services);
	}

	/** The AWS catalog's entries of one type, as the connect dialog lists them. */
	private void addArcWeb(String type) throws Exception {
		// The names come from the catalog for the given type, fetched with the same credentials
		// the server is built with.
		String[] names = ArcGISServerUtil.getArcWebServiceURLs("editor", "s3cret", type);
		GISService[] services = Arrays.stream(names).map(n -> new ArcWebService(n, type)).toArray(GISService[]::new);
		addServices(new ArcWebServer("editor", "s3cret", type, false), services);
	}

	/** The services a task dialog lists: the first web context's services that pass its filter. */
	private List<GISService> offered(ServiceFilter filter) {
		ArcGISFacesConfig config = new ArcGISFacesConfig(project, true);
		ArrayList<GISServer> contexts = new ArrayList<>(), servers = new ArrayList<>();
		config.parse(contexts, servers, filter);
		// close, not saveandclose, is used, so listing the offered services writes nothing back.
		config.close();
		// Only the first context's children are returned, cast to GISService; the filter passed to
		// parse decides which of them are there.
		return Arrays.stream(contexts.get(0).getChildren()).map(o -> (GISService) o).toList();
	}

	/**
	 * Builds a managed bean with scope none and the given name/value property pairs, without
	 * adding it to the config. Properties must come in pairs: an odd count reads past the array's
	 * end and throws.
	 */
	private static ManagedBeanType bean(ArcGISFacesConfig config, String id, String beanClass, String... properties) {
		ManagedBeanType bean = FacesConfigFactory.eINSTANCE.createManagedBeanType();
		bean.setManagedBeanName(config.createBeanName(id));
		bean.setManagedBeanClass(config.createBeanClass(beanClass));
		bean.setManagedBeanScope(config.createBeanScope("none"));
		for (int i = 0; i < properties.length; i += 2)
			bean.getManagedProperty().add(config.createBeanProperty(properties[i], properties[i + 1]));
		return bean;
	}

	/** The task bean as every task's OK writes it: a new task id, its attribute in the web context, the bean. */
	private static ManagedBeanType task(ArcGISFacesConfig config, String beanClass, String... properties) {
		// getNextId hands out the next free id for the prefix, so a config with no task beans
		// gives task1.
		String id = config.getNextId("task");
		// The id is added to the web context's attributes before the bean is added;
		// CONTEXT_ATTRIBUTE later finds it there as a map entry keyed by the id.
		config.addNewAttribute2Context(id);
		ManagedBeanType bean = bean(config, id, beanClass, properties);
		config.addBean(bean);
		return bean;
	}

	/**
	 * Parses the saved faces-config.xml anew on each call, so it only sees what saveandclose has
	 * already written.
	 */
	private String xpath(String expression) throws Exception {
		return XPathFactory.newInstance().newXPath()
				.evaluate(expression, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(facesConfig));
	}

	/**
	 * Builds an XPath to one managed-property of the named bean; for example property("task1",
	 * "mapSize") selects task1's mapSize. Callers then append /value, a map-entry step or
	 * ../managed-bean-class. Matching on local-name() makes the path work whatever namespace the
	 * file declares.
	 */
	private static String property(String bean, String property) {
		return "//*[local-name()='managed-bean'][*[local-name()='managed-bean-name']='" + bean
				+ "']/*[local-name()='managed-property'][*[local-name()='property-name']='" + property + "']";
	}

	/**
	 * Selects the value of the map entry with the given key inside mapContext's attributes
	 * property; String.format puts the key in place of %s.
	 */
	private static final String CONTEXT_ATTRIBUTE = property("mapContext", "attributes") + "//*[local-name()='map-entry'][*[local-name()='key']='%s']/*[local-name()='value']";

	@Test
	void printTaskWritesItsBeanWithTheSizeTable() throws Exception {
		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		LinkedHashMap<String, String> sizes = new LinkedHashMap<>();
		sizes.put("Small", "3");
		sizes.put("Large", "7");
		// mapSize is set to the Large entry's value, 7.
		ManagedBeanType print = task(config, "com.esri.adf.web.tasks.PrintTask", "displayName", "Print", "mapSize", sizes.get("Large"));
		ManagedPropertyType prop = config.createBeanProperty("mapSizes", null);
		// The last assertion reads these entries back with the number as key and the name as
		// value, the reverse of the sizes map.
		prop.setMapEntries(config.createMapEntriesType(sizes));
		print.getManagedProperty().add(prop);
		config.saveandclose();

		// task1's entry in the context attributes holds the bean reference #{task1}.
		assertEquals("#{task1}", xpath(String.format(CONTEXT_ATTRIBUTE, "task1")));
		assertEquals("com.esri.adf.web.tasks.PrintTask", xpath(property("task1", "displayName") + "/../*[local-name()='managed-bean-class']"));
		assertEquals("7", xpath(property("task1", "mapSize") + "/*[local-name()='value']"));
		assertEquals("Large", xpath(property("task1", "mapSizes") + "//*[local-name()='map-entry'][*[local-name()='key']='7']/*[local-name()='value']"));
	}

	@Test
	void queryTaskWritesItsExpressionAndLayerDefinition() throws Exception {
		addLocal("Cities/MapServer");
		GISService cities = offered(new ServiceFilterQuery()).get(0);
		Layer layer = cities.getLayers()[0];

		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		String id = config.getNextId("task");
		// id is taken before task() runs and nothing is added under it, so both it and task()'s
		// own getNextId give task1. The expression id builds on it, giving task1_expression1.
		ManagedBeanType expression = bean(config, config.getNextId(id + "_expression"), "com.esri.adf.web.tasks.QueryAttributesExpression",
				"fieldName", layer.getFields()[1].getLabel(), "fieldType", layer.getFields()[1].getType());
		config.addBean(expression);
		// createLayerDefinition returns the new definition bean's name, which the task refers to
		// as #{name}.
		String layerDefinition = config.createLayerDefinition(layer, false);
		ManagedBeanType query = task(config, "com.esri.adf.web.tasks.QueryAttributesTask", "resourceId", cities.getBeanname(),
				"layerId", String.valueOf(layer.getId()), "layerDefinition", "#{" + layerDefinition + "}");
		ManagedPropertyType prop = config.createBeanProperty("expressions", null);
		prop.setListEntries(config.createListEntriesType(new ArrayList<>(List.of("#{task1_expression1}"))));
		query.getManagedProperty().add(prop);
		config.saveandclose();

		// ags1 is the resource bean name the Cities service got when addLocal added it.
		assertEquals("ags1", xpath(property("task1", "resourceId") + "/*[local-name()='value']"));
		assertEquals("NAME", xpath(property("task1_expression1", "fieldName") + "/*[local-name()='value']"));
		assertEquals("#{task1_expression1}", xpath(property("task1", "expressions") + "//*[local-name()='value']"));
		String definition = xpath(property("task1", "layerDefinition") + "/*[local-name()='value']");
		// The stored value has the form #{name}; substring(2, length - 1) strips the #{ and the },
		// leaving the bean name to look up.
		assertEquals("ags1", xpath(property(definition.substring(2, definition.length() - 1), "resourceId") + "/*[local-name()='value']"));
	}

	@Test
	void queryDialogWritesItsMaximumRecordsOnTheCustomLayerDefinition() throws Exception {
		addLocal("Cities/MapServer");
		TaskControl.Dialog dialog = new TaskControl.Dialog(new Shell(Display.getDefault()), project, TaskControl.QUERY);
		dialog.create();
		try {
			QueryTaskControl control = find(dialog.getShell(), QueryTaskControl.class);
			// The service is chosen before the layer, and each choice fires a Selection event so
			// the control's listeners react as they would to a user.
			for (String combo : List.of("comboService", "comboLayer")) {
				Combo c = field(control, combo);
				c.select(0);
				c.notifyListeners(SWT.Selection, null);
			}
			((Button) field(control, "buttonCustom")).setSelection(true);
			// find returns the first Spinner in depth-first order under the control.
			find(control, Spinner.class).setSelection(7);
			control.writeTask();
		} finally {
			dialog.close();
		}
		String definition = xpath(property("task1", "layerDefinition") + "/*[local-name()='value']");
		assertEquals("7", xpath(property(definition.substring(2, definition.length() - 1), "maxRecordCount") + "/*[local-name()='value']"));
	}

	@Test
	void layerDefinitionDialogKeepsTheFieldsLeftChecked() throws Exception {
		ArcGISLocalService cities = new ArcGISLocalService("Cities", "MapServer");
		cities.setServer(new ArcGISLocalServer("gishost", "editor", "s3cret", "WORKGROUP", false));
		Shell shell = new Shell(Display.getDefault());
		try {
			LayerDefinitionControl control = new LayerDefinitionControl(shell, SWT.NONE, cities.getLayers()[0]);
			Button[] checks = field(control, "checkbuttons");
			// Unchecking the second field and firing Selection drops that field from the control's
			// selection list; the other four names keep their order.
			checks[1].setSelection(false);
			checks[1].notifyListeners(SWT.Selection, null);
			assertEquals(List.of("OBJECTID", "POPULATION", "FOUNDED", "SHAPE"), field(control, "selection"));
		} finally {
			shell.dispose();
		}
	}

	@Test
	void layerDialogConfirmedWithTheDefaultMarkersNamesThem() throws Exception {
		ArcGISLocalService cities = new ArcGISLocalService("Cities", "MapServer");
		cities.setServer(new ArcGISLocalServer("gishost", "editor", "s3cret", "WORKGROUP", false));
		Layer layer = cities.getLayers()[0];
		LayerDefinitionControl.Dialog dialog = new LayerDefinitionControl.Dialog(new Shell(Display.getDefault()));
		dialog.setLayer(layer);
		dialog.create();
		try {
			// update(layer) is called with no marker chosen, so the layer gets the default green
			// and red pin names.
			dialog.update(layer);
		} finally {
			dialog.close();
		}
		assertEquals("pin-bl-green-20x20.png", layer.getMarkername());
		assertEquals("pin-bl-red-20x20.png", layer.getMarker_highname());
	}

	/**
	 * Searches depth-first through Composite children, checking the control itself first. It
	 * returns the first widget of the given type, or null if there is none.
	 */
	private static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control))
			return type.cast(control);
		if (control instanceof org.eclipse.swt.widgets.Composite)
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	@Test
	void searchTaskWritesItsSearchableLayersAndFields() throws Exception {
		addLocal("Parcels/MapServer");
		GISService parcels = offered(new ServiceFilterSearch()).get(0);
		Layer layer = parcels.getLayers()[0];

		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		// The layer definition is created first, so searchFields can be added to it by its
		// returned name.
		String definition = config.createLayerDefinition(layer, false);
		config.addProperty(definition, "searchFields", new ArrayList<>(List.of("APN", "OWNER")));
		ManagedBeanType search = task(config, "com.esri.adf.web.tasks.SearchAttributesTask", "displayName", "Search");
		ManagedPropertyType layers = config.createBeanProperty("searchableLayers", null);
		HashMap<String, String> map = new HashMap<>();
		// The map is keyed by layer id with the resource name as value, but the assertion reads it
		// back with key ags1 and value 0, the reverse.
		map.put(String.valueOf(layer.getId()), parcels.getBeanname());
		layers.setMapEntries(config.createMapEntriesType(map));
		search.getManagedProperty().add(layers);
		config.saveandclose();

		assertEquals("0", xpath(property("task1", "searchableLayers") + "//*[local-name()='map-entry'][*[local-name()='key']='ags1']/*[local-name()='value']"));
		// [2] picks the second list value, OWNER.
		assertEquals("OWNER", xpath(property(definition, "searchFields") + "//*[local-name()='value'][2]"));
	}

	@Test
	void searchDialogWritesItsHelpTip() throws Exception {
		addLocal("Parcels/MapServer");
		TaskControl.Dialog dialog = new TaskControl.Dialog(new Shell(Display.getDefault()), project, TaskControl.SEARCH);
		dialog.create();
		try {
			SearchTaskControl control = find(dialog.getShell(), SearchTaskControl.class);
			((org.eclipse.swt.widgets.Text) field(control, "textHelp")).setText("Type an owner name.");
			control.writeTask();
		} finally {
			dialog.close();
		}
		assertEquals("Type an owner name.", xpath(property("task1", "toolTip") + "/*[local-name()='value']"));
	}

	@Test
	void findAddressListsLocalAndArcWebGeocodersAndWritesAGeocodeTask() throws Exception {
		addLocal("Streets/GeocodeServer");
		addArcWeb("AddressFinder");
		// The local Streets geocoder is listed before the catalog entry, in the order the two were
		// added.
		assertEquals(List.of("Streets", "Sample.Streets.US"), offered(new ServiceFilterFindAddress()).stream().map(GISService::getLabel).toList());

		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		// The map goes from resource bean name to label, so the catalog resource is found by its
		// label.
		HashMap<String, String> services = config.getGeocodeResource();
		assertEquals(2, services.size());
		String resource = services.entrySet().stream().filter(e -> e.getValue().equals("Sample.Streets.US")).findFirst().get().getKey();
		ManagedBeanType task = task(config, "com.esri.adf.web.tasks.GeocodeTask", "taskName", "Find Address", "resourceId", resource);
		// The renderer property refers to the marker renderer bean as #{name}, using the name
		// createMarkerRendererBean returns.
		task.getManagedProperty().add(config.createBeanProperty("renderer", "#{" + config.createMarkerRendererBean("pin.gif") + "}"));
		config.saveandclose();

		assertEquals("com.esri.adf.web.tasks.GeocodeTask", xpath(property("task1", "taskName") + "/../*[local-name()='managed-bean-class']"));
		// The resource picked for the catalog address finder is written with geocodeType Address.
		assertEquals("Address", xpath(property(resource, "geocodeType") + "/*[local-name()='value']"));
	}

	@Test
	void findPlaceListsTheArcWebPlaceFinderAndWritesAGeocodeTask() throws Exception {
		addArcWeb("PlaceFinder");
		assertEquals(List.of("Sample.Places.World"), offered(new ServiceFilterFindPlace()).stream().map(GISService::getLabel).toList());

		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		HashMap<String, String> services = config.getFindPlaceResource();
		// Only one place finder was added, so the first key is its resource.
		String resource = services.keySet().iterator().next();
		assertEquals("Sample.Places.World", services.get(resource));
		task(config, "com.esri.adf.web.tasks.GeocodeTask", "displayName", "Find Place", "resourceId", resource);
		config.saveandclose();

		assertEquals(resource, xpath(property("task1", "resourceId") + "/*[local-name()='value']"));
		assertEquals("Place", xpath(property(resource, "geocodeType") + "/*[local-name()='value']"));
	}

	@Test
	void geoprocessingTaskIsAddedToItsServicesFunctionalities() throws Exception {
		// A map service and a GP service are added; only the GP service passes ServiceFilterGP.
		addLocal("Cities/MapServer", "Analysis/GPServer");
		List<GISService> offered = offered(new ServiceFilterGP());
		assertEquals(List.of("Analysis"), offered.stream().map(GISService::getLabel).toList());
		GPTask buffer = ((GPService) offered.get(0)).getTask()[0];
		assertEquals("BufferPoints", buffer.getLabel());

		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		// The task config bean is made first, so the functionality bean can refer to it as
		// #{taskConfig1}.
		String configId = config.getNextId("taskConfig");
		config.addBean(bean(config, configId, "com.esri.adf.web.ags.data.gp.GPTaskConfig", "taskName", buffer.getLabel()));
		String taskId = config.getNextId("task");
		config.addBean(bean(config, taskId, "com.esri.adf.web.ags.data.gp.AGSGPFunctionality", "config", "#{" + configId + "}"));
		// The task is registered in the GP service's functionalities property, keyed by task id
		// with #{taskId} as value, as the first assertion checks.
		config.addNewTask2Func(offered.get(0), taskId);
		config.saveandclose();

		String gp = offered.get(0).getBeanname();
		assertEquals("#{task1}", xpath(property(gp, "functionalities") + "//*[local-name()='map-entry'][*[local-name()='key']='task1']/*[local-name()='value']"));
		assertEquals("BufferPoints", xpath(property("taskConfig1", "taskName") + "/*[local-name()='value']"));
	}

	@Test
	void editingTaskWritesItsConfigAndEditBeans() throws Exception {
		addLocal("Cities/MapServer", "Parcels/MapServer");
		addServices(new ArcGISInternetServer(URL, "editor", "s3cret", false),
				new ArcGISInternetService(URL + "/Parcels/MapServer", "Parcels", "MapServer"));
		List<GISService> offered = offered(new ServiceFilterEdit());
		// ServiceFilterEdit drops the Parcels service from the internet server and keeps the two
		// local map services, in the order they were added.
		assertEquals(List.of("Cities", "Parcels"), offered.stream().map(GISService::getLabel).toList(), "local map services only");

		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		String configId = config.getNextId("taskConfig");
		config.addBean(bean(config, configId, "com.esri.adf.web.ags.data.edit.bean.ConfigBean", "taskName", "Edit",
				"resourceId", offered.get(1).getBeanname(), "layers", "0;"));
		// mapEditor is a fixed name, not one from getNextId, and it is added to the context
		// attributes the same way task ids are.
		config.addNewAttribute2Context("mapEditor");
		config.addBean(bean(config, "mapEditor", "com.esri.adf.web.ags.data.edit.bean.EditBean", "taskConfig", "#{" + configId + "}"));
		config.saveandclose();

		assertEquals("#{mapEditor}", xpath(String.format(CONTEXT_ATTRIBUTE, "mapEditor")));
		assertEquals("#{taskConfig1}", xpath(property("mapEditor", "taskConfig") + "/*[local-name()='value']"));
		assertEquals("ags2", xpath(property("taskConfig1", "resourceId") + "/*[local-name()='value']"));
	}
}
