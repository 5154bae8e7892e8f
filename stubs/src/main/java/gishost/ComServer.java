// Stand-in for the GIS engine's server objects behind the COM server API (com.esri.arcgis.server...):
// the object manager, server contexts, map and GP server objects, layers, features and geodatabase
// workspaces of the sample site (SampleSite). Used by the IDE plug-in (part 004), the search clients (002/003)
// and the web catalog (009; the SOAP side is in SoapObjects).
package gishost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.esri.arcgis.carto.IEnumLayer;
import com.esri.arcgis.carto.IFeatureLayer;
import com.esri.arcgis.carto.ILayer;
import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.carto.IMapLayerInfo;
import com.esri.arcgis.carto.IMapLayerInfos;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.geodatabase.IDataset;
import com.esri.arcgis.geodatabase.IEnumVersionInfo;
import com.esri.arcgis.geodatabase.IFeature;
import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IFeatureCursor;
import com.esri.arcgis.geodatabase.IField;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geodatabase.IQueryFilter;
import com.esri.arcgis.geodatabase.IVersionInfo;
import com.esri.arcgis.geodatabase.IVersionedObject;
import com.esri.arcgis.geodatabase.IVersionedWorkspace;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceName;
import com.esri.arcgis.geodatabase.esriWorkspaceType;
import com.esri.arcgis.geoprocessing.GPServer;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IEnumServerObjectConfigurationInfo;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectConfigurationInfo;
import com.esri.arcgis.server.IServerObjectManager;
import com.esri.arcgis.system.ILongArray;
import com.esri.arcgis.system.IName;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.IStringArray;
import com.esri.arcgis.system.UID;

public class ComServer {

	public static class ObjectManager implements IServerObjectManager {
		public IEnumServerObjectConfigurationInfo getConfigurationInfos() {
			return new IEnumServerObjectConfigurationInfo() {
				private Iterator<SampleSite.Service> it;

				public void reset() {
					it = SampleSite.services().iterator();
				}

				public IServerObjectConfigurationInfo next() {
					return it.hasNext() ? config(it.next()) : null;
				}
			};
		}

		public IServerObjectConfigurationInfo getConfigurationInfo(String name, String type) throws IOException {
			return config(service(name, type));
		}

		/** An empty name asks for a context bound to no server object. */
		public IServerContext createServerContext(String name, String type) throws IOException {
			if (name == null || name.isEmpty())
				return new Context(null);
			SampleSite.Service s = service(name, type);
			return new Context(s.type.equals("MapServer") ? new Map(s) : s.type.equals("GPServer") ? new GP(s)
					: s.type.equals("GeocodeServer") ? new SoapObjects.Geocoder(s) : null);
		}
	}

	/** Objects are created by class id: the engine's prog ids known here, else a stand-in class named by the id. */
	static class Context implements IServerContext {
		private final Object object;

		Context(Object object) {
			this.object = object;
		}

		public Object getServerObject() {
			return object;
		}

		public Object createObject(String clsid) throws IOException {
			if (UID.getClsid().equals(clsid))
				return new UID();
			if ("esriServer.ServiceCatalog".equals(clsid))
				return new SoapObjects.Catalog();
			try {
				return createObject(Class.forName(clsid));
			} catch (ClassNotFoundException e) {
				throw new AutomationException("Class not registered: " + clsid);
			}
		}

		public Object createObject(Class type) throws IOException {
			try {
				return type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new AutomationException("Cannot create " + type.getName() + ": " + e);
			}
		}

		public void releaseContext() {
		}
	}

	static SampleSite.Service service(String name, String type) throws AutomationException {
		SampleSite.Service s = SampleSite.find(name, type);
		if (s == null)
			throw new AutomationException("Server object configuration not found: " + name + "." + type);
		return s;
	}

	static IServerObjectConfigurationInfo config(SampleSite.Service s) {
		return new IServerObjectConfigurationInfo() {
			public String getName() {
				return s.name;
			}

			public String getTypeName() {
				return s.type;
			}

			public boolean isPooled() {
				return s.pooled;
			}
		};
	}

	static class Map extends MapServer implements IMap, com.esri.arcgis.carto.IMapServer, com.esri.arcgis.system.IRequestHandler {
		final SampleSite.Service service;

		Map(SampleSite.Service service) {
			this.service = service;
		}

		public String getDefaultMapName() {
			return "Layers";
		}

		public IMapServerInfo getServerInfo(String mapName) {
			return () -> new IMapLayerInfos() {
				public int getCount() {
					return service.layers.size();
				}

				public IMapLayerInfo getElement(int index) {
					return new LayerInfo(service.layers.get(index));
				}
			};
		}

		public ILayer getLayer(String mapName, int layerId) throws IOException {
			for (SampleSite.LayerInfo l : service.layers)
				if (l.id == layerId)
					return new FeatureLayer(l);
			throw new AutomationException("No layer " + layerId);
		}

		public IMap getMap(String mapName) {
			return this;
		}

		public String handleStringRequest(String capabilities, String request) throws IOException {
			return SoapObjects.map(service, capabilities, request);
		}

		public IEnumLayer getLayers(UID type, boolean recursive) {
			Iterator<SampleSite.LayerInfo> it = service.layers.iterator();
			return () -> it.hasNext() ? new FeatureLayer(it.next()) : null;
		}
	}

	static class GP extends GPServer {
		final SampleSite.Service service;

		GP(SampleSite.Service service) {
			this.service = service;
		}

		public IStringArray getTaskNames() {
			return strings(service.tasks);
		}
	}

	static IStringArray strings(List<String> list) {
		com.esri.arcgis.system.StrArray a = new com.esri.arcgis.system.StrArray();
		list.forEach(a::add);
		return a;
	}

	static IFields fields(List<SampleSite.Field> list, int geometry) {
		return new IFields() {
			public int getFieldCount() {
				return list.size();
			}

			public IField getField(int index) {
				SampleSite.Field f = list.get(index);
				return new IField() {
					public String getName() {
						return f.name;
					}

					public int getType() {
						return f.type;
					}

					public com.esri.arcgis.geodatabase.IGeometryDef getGeometryDef() {
						return () -> f.type == SampleSite.GEOMETRY ? geometry : 0;
					}
				};
			}
		};
	}

	static class LayerInfo implements IMapLayerInfo {
		final SampleSite.LayerInfo layer;

		LayerInfo(SampleSite.LayerInfo layer) {
			this.layer = layer;
		}

		public int getID() {
			return layer.id;
		}

		public String getName() {
			return layer.name;
		}

		public int getParentLayerID() {
			return -1;
		}

		public ILongArray getSubLayers() {
			return null;
		}

		public boolean isFeatureLayer() {
			return layer.geometry != 0;
		}

		public boolean isComposite() {
			return false;
		}

		public boolean isHasAttributes() {
			return !layer.fields.isEmpty();
		}

		public IFields getFields() {
			return fields(layer.allFields(), layer.geometry);
		}
	}

	/** A feature layer is also its feature class and dataset, as the engine's layer objects are. */
	static class FeatureLayer implements IFeatureLayer, IFeatureClass, IDataset, IVersionedObject {
		final SampleSite.LayerInfo layer;

		FeatureLayer(SampleSite.LayerInfo layer) {
			this.layer = layer;
		}

		public String getName() {
			return layer.name;
		}

		public IFeatureCursor search(IQueryFilter filter, boolean recycling) {
			Iterator<String[]> it = layer.rows.iterator();
			return () -> {
				if (!it.hasNext())
					return null;
				String[] row = it.next();
				return new IFeature() {
					public IFields getFields() {
						return fields(layer.fields, layer.geometry);
					}

					public Object getValue(int index) {
						return index < row.length ? row[index] : null;
					}
				};
			};
		}

		public IFeatureClass getFeatureClass() {
			return this;
		}

		public IWorkspace getWorkspace() {
			return new Workspace(layer.service);
		}

		public IName getFullName() {
			return null;
		}

		public boolean isRegisteredAsVersioned() {
			return !layer.service.versions.isEmpty();
		}
	}

	static class Workspace implements IWorkspace, IDataset, IVersionedWorkspace, IWorkspaceName {
		final SampleSite.Service service;

		Workspace(SampleSite.Service service) {
			this.service = service;
		}

		public int getType() {
			return service.remoteWorkspace ? esriWorkspaceType.esriRemoteDatabaseWorkspace
					: esriWorkspaceType.esriFileSystemWorkspace;
		}

		public IWorkspace getWorkspace() {
			return this;
		}

		public IName getFullName() {
			return this;
		}

		public IPropertySet getConnectionProperties() {
			return service.workspace::getProperty;
		}

		public String getPathName() {
			return service.remoteWorkspace ? null : "/data/" + service.name + ".gdb";
		}

		public IEnumVersionInfo getVersions() {
			return new IEnumVersionInfo() {
				private Iterator<String> it;

				public void reset() {
					it = service.versions.iterator();
				}

				public IVersionInfo next() {
					if (it == null)
						reset();
					if (!it.hasNext())
						return null;
					String name = it.next();
					return () -> name;
				}
			};
		}
	}
}
