// Stand-in data for the GIS servers that the IDE plug-in (part 004) connects to: the COM server
// objects, the SOAP catalog, the AIMS and the AWS connectors all answer with this one sample site,
// read from gishost/sample-site.properties (services, their layers, fields, rows, GP tasks, versions).
package gishost;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SampleSite {
	public static final int POINT = 1, LINE = 3, POLYGON = 4;
	/** esri field type codes */
	public static final int INTEGER = 1, DOUBLE = 3, STRING = 4, DATE = 5, OID = 6, GEOMETRY = 7;

	public static class Field {
		public final String name;
		public final int type;

		Field(String name, int type) {
			this.name = name;
			this.type = type;
		}
	}

	public static class LayerInfo {
		public final int id;
		public final String name;
		public final int geometry;
		public final List<Field> fields = new ArrayList<>();
		public final List<String[]> rows = new ArrayList<>();
		public final Service service;

		LayerInfo(Service service, int id, String name, int geometry) {
			this.service = service;
			this.id = id;
			this.name = name;
			this.geometry = geometry;
		}

		/** The attribute fields plus a SHAPE field of the layer's geometry, if it has one. */
		public List<Field> allFields() {
			List<Field> all = new ArrayList<>(fields);
			if (geometry != 0)
				all.add(new Field("SHAPE", GEOMETRY));
			return all;
		}
	}

	public static class Service {
		public final String name;
		public final String type;
		public final List<LayerInfo> layers = new ArrayList<>();
		public final List<String> tasks = new ArrayList<>();
		public final List<String> versions = new ArrayList<>();
		public final Properties workspace = new Properties();
		public boolean remoteWorkspace;
		public boolean pooled = true;

		Service(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}

	private static List<Service> services;

	public static synchronized List<Service> services() {
		if (services == null)
			services = load();
		return services;
	}

	public static Service find(String name, String type) {
		for (Service s : services())
			if (s.name.equalsIgnoreCase(name) && (type == null || s.type.equalsIgnoreCase(type)))
				return s;
		return null;
	}

	private static List<Service> load() {
		Properties p = new Properties();
		try (InputStream in = SampleSite.class.getResourceAsStream("sample-site.properties")) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		List<Service> list = new ArrayList<>();
		for (String entry : p.getProperty("services").split(",")) {
			String[] nt = entry.trim().split("/");
			Service s = new Service(nt[0], nt[1]);
			String key = entry.trim();
			for (int i = 0; p.getProperty(key + ".layer." + i) != null; i++) {
				String[] parts = p.getProperty(key + ".layer." + i).split(";");
				int geometry = Arrays.asList("none", "point", "", "line", "polygon").indexOf(parts[1]);
				LayerInfo layer = new LayerInfo(s, i, parts[0], Math.max(geometry, 0));
				for (String f : parts[2].split(",")) {
					String[] ft = f.split(":");
					int type = Arrays.asList("", "integer", "", "double", "string", "date", "oid").indexOf(ft[1]);
					layer.fields.add(new Field(ft[0], type));
				}
				String rows = p.getProperty(key + ".rows." + i);
				if (rows != null)
					for (String row : rows.split(";"))
						layer.rows.add(row.split("\\|"));
				s.layers.add(layer);
			}
			if (p.getProperty(key + ".tasks") != null)
				s.tasks.addAll(Arrays.asList(p.getProperty(key + ".tasks").split(",")));
			if (p.getProperty(key + ".versions") != null)
				s.versions.addAll(Arrays.asList(p.getProperty(key + ".versions").split(",")));
			String ws = p.getProperty(key + ".workspace");
			if (ws != null) {
				String[] parts = ws.split(";");
				s.remoteWorkspace = parts[0].equals("remote");
				for (int i = 1; i < parts.length; i++)
					s.workspace.setProperty(parts[i].split("=")[0], parts[i].split("=")[1]);
			}
			s.pooled = !"false".equals(p.getProperty(key + ".pooled"));
			list.add(s);
		}
		return list;
	}
}
