/*
 * Represents one service listed by an ArcIMSLocal server and loads its details on demand.
 * getLayerInfos and getUniqueValues each open a fresh connection from the owning server's host,
 * port and credentials. Each lists the services again and finds this entry by its label to choose
 * between the data-frame reader and the plain-map reader, then walks the map's layers.
 * getLayerInfos turns every feature layer into a Layer with its non-shape fields and stores the
 * result with setLayers, which getLayers then uses as a cache. getUniqueValues queries one layer
 * for one field and returns that field's distinct values. Both act only on ImageServer entries and
 * need setServer to have been called with an ArcIMSLocal.
 */
package com.esri.arcgis.server.core;

import com.esri.aims.mtier.io.ConnectionProxy;
import com.esri.aims.mtier.model.arcmap.DataFrame;
import com.esri.aims.mtier.model.arcmap.DataFramesCollection;
import com.esri.aims.mtier.model.map.Layers;
import com.esri.aims.mtier.model.map.Map;
import com.esri.aims.mtier.model.map.layer.FeatureLayer;
import com.esri.aims.mtier.model.map.layer.query.Filter;
import com.esri.aims.mtier.model.map.layer.query.Recordset;
import com.esri.aims.mtier.model.map.layer.query.TableDesc;
import com.esri.aims.mtier.model.service.Service;
import com.esri.aims.mtier.model.service.Services;

import java.net.URL;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;

/**
 * Service object for ArcIMS Remote Service
 * 
 */
class ArcIMSLocalService extends GISService
{
	/**
	 * Set by the server from the listed version; when true, both tooltips end with ArcMap.
	 */
	private boolean version;

	ArcIMSLocalService(Image image, String label)
	{
		super(image, label);
	}

	/**
	 * GeocodeServer entries get the locator image; every other type, including ImageServer, gets
	 * the map image.
	 */
	ArcIMSLocalService(String label, String type)
	{
		super(label, type);
		if (type.equals("GeocodeServer"))
			image = locatorimage;
		else
			image = mapimage;
	}
	
	/**
	 * Example: type ImageServer with version true gives "Type = ImageServer ArcMap".
	 */
	String getTooltip()
	{
		return "Type = " + getType() + (version?" ArcMap":"");
	}

	/**
	 * Casts the owning server to ArcIMSLocal, so this entry must have been attached to one through
	 * setServer.
	 */
	String getTooltipFull()
	{
		return "Server Type = " + getServer().getType() + "\nHost = " + ((ArcIMSLocal)getServer()).getHost() + "\nType = " + getType() + (version?" ArcMap":"");
	}

	/**
	 * Fetches layer details over the network. It returns without storing anything for
	 * non-ImageServer entries, a missing server or host, a service with no data frames, or any
	 * exception, so in those cases the cached layers stay as they were.
	 */
	void getLayerInfos()
	{
		if(getType().equals("ImageServer") == false)
			return;
		
		try
		{
			ArcIMSLocal server = (ArcIMSLocal)getServer();
			if(server == null)
				return;
			
			String host = server.getHost();
			int port = server.getPort();
			String user = server.getUser();
			String password = server.getPassword();
			// Treat empty credentials as missing
			if (user != null && user.length()==0)
				user=null;
			if (password != null && password.length()==0)
				password=null;
			
			if (host == null) 
				return;
			
			// The label holds the service name taken from the listing, and it is matched against
			// the fresh listing below.
			String serviceName = label;

			ConnectionProxy connection = new ConnectionProxy();	
			
			Services services = null;
			// Same host-or-URL choice as ArcIMSLocal.connect: a host starting with http, in any
			// case, is opened as a URL and anything else by host and port.
			if (host != null && !host.toLowerCase().startsWith("http"))
			{
				services = new Services();
				connection.setHost(host);
				connection.setPort(port);
				connection.setConnectionType(0);

				services.getServices(host, port, user, password);
				
			}
			else if (host != null && host.toLowerCase().startsWith("http"))
			{	
				services = new Services();
				
				URL url = null;
				try {
					url = new URL(host);
				} catch(Exception ex) {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Connection Failed", "Invalid connection parameters");
					ex.printStackTrace();
				}
	
				connection.setUrl(url);
				connection.setConnectionType(1);

				services.getServices(url, user, password);
				
			}

			if (user != null)
			{
				connection.setUsername(user);
			}
			if (password != null)
			{
				connection.setPassword(password);
			}
			connection.setDisplayMessages(false); 
			// The proxy is bound to this service before the map is built from it.
			connection.setService(serviceName);

			
			Service aimsService = null;
			int resourceType = 0;

			// Finds this service among the image services. A version of ArcMap selects the
			// data-frame reader (0) and any other version selects the plain map (1). With no
			// match, resourceType keeps 0.
			for (int i=0; i<services.getServicesCount(); i++)
			{
				aimsService = services.getService(i);
				if(aimsService.getName().equals(serviceName) && aimsService.getType().equalsIgnoreCase("ImageServer"))
				{
					if(aimsService.getVersion().equalsIgnoreCase("ArcMap"))
						resourceType = 0;
					else
						resourceType = 1;
					break;
				}
			}
					
			Map aimsMap = null;
			if (resourceType == 1)
			{
				aimsMap = new Map();
				aimsMap.initMap(connection, 96L, false, false, true, false); 
			}
			else if (resourceType == 0)
			{
				DataFramesCollection dataframeColl = new DataFramesCollection();
				dataframeColl.buildDataFrames(connection, 96L, false, false, true, false);
				int dataframeIndex = 0;
				int count = dataframeColl.getDataFramesCount();
				// A data-frame service with no frames ends the load with no layers stored.
				if (count <= 0) return;
				DataFrame df = dataframeColl.getDataFrame(dataframeIndex);
				aimsMap = df.getMap();
			}
			Layers aimsLayers = aimsMap.getLayers();

			ArrayList<Layer> layers = new ArrayList<Layer>();
			
			com.esri.aims.mtier.model.map.layer.Layer layer = null;
			TableDesc aimsFields = null;
			int colCount = 0;
			// Non-feature layers are skipped, so the stored array can be shorter than the map's
			// layer count.
			for(int i=0; i<aimsLayers.getCount(); i++)
			{
				layer = aimsLayers.item(i);
				if (layer instanceof FeatureLayer)
				{
					FeatureLayer fLayer = (FeatureLayer)layer;	
					Recordset recordset = fLayer.getRecordset();
					aimsFields = recordset.getTableDesc();
					colCount = aimsFields.getCount();
					ArrayList<GISField> fields = new ArrayList<GISField>();
					for (int j=0; j<colCount; j++)
					{
						// The #SHAPE# column is left out whatever its case, and the other fields
						// keep their order. A field whose type code is not recognised still gets
						// an entry, with a null type.
						if(aimsFields.getFieldName(j).equalsIgnoreCase("#SHAPE#") == false)
						{
							String ftype = getArcIMSFieldDetailsType(aimsFields.getFieldType(j));
							fields.add(new GISField(aimsFields.getFieldName(j), ftype));
						}			
					}
					
					String layername = fLayer.getName();				
					Layer lyr = new Layer(layername);
					
					// A non-numeric layer ID leaves the id at whatever Layer holds by default,
					// instead of failing the whole load.
					try {
						lyr.setId(Integer.parseInt(fLayer.getID()));
					} catch (NumberFormatException e) {}
					lyr.setType(getLayerType(fLayer.getFeatureClass()));
					lyr.setFields(fields.toArray(new GISField[fields.size()]));
					lyr.setParent(this);
					layers.add(lyr);
				
				}
			}
			
			// The layers are stored only after all of them were read, so a failure partway leaves
			// the previous layers in place.
			setLayers(layers.toArray(new Layer[layers.size()]));
	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Case-insensitive, so POLYGON, Line or point map to the Layer constants; any other feature
	 * class gives 0.
	 */
	private int getLayerType(String featureClass)
	{
		int type = 0;
		
		if(featureClass.equalsIgnoreCase("polygon"))
			type = Layer.POLYGON;
		else if(featureClass.equalsIgnoreCase("line"))
			type = Layer.LINE;
		else if(featureClass.equalsIgnoreCase("point"))
			type = Layer.POINT;
		
		return type;
	}
	
	/**
	 * With forceload false, this returns the cached array, possibly null, without touching the
	 * network. With true, a null cache falls through to the loading getLayers().
	 */
	Layer[] getLayers(boolean forceload)
	{
		Layer[] layers = super.getLayers();
		if(layers == null && forceload)
			layers = getLayers();
		
		return layers;
	}
	
	/**
	 * Loads on first use. When the load stores nothing, the result is still null and the next call
	 * tries again.
	 */
	Layer[] getLayers()
	{
		Layer[] layers = super.getLayers();
		if(layers == null)
			{
			getLayerInfos();
			layers = super.getLayers();
			}
		
		return layers;
	}

	  /**
	   * Maps the server's numeric field type codes: 4, 5, 6, 8 and -7 give NUMERIC, 12 gives
	   * STRING, 91 gives DATE, and any other code gives null. The long is narrowed to int before
	   * the switch.
	   */
	  public static String getArcIMSFieldDetailsType(long fieldType)
	  {
	    switch((int)fieldType)
	    {
	     case 4: 
	     case 5: 
	     case 6: 
	     case 8: 
	     case -7://Types.BIT: 
	       return GISField.NUMERIC;
	     case 12: 
	       return GISField.STRING;
	     case 91: 
	    	 return GISField.DATE; 
	     default: return null;
	    }
	    
	  }

	public void setVersion(boolean version) {
		this.version = version;
	}

	public boolean getVersion() {
		return version;
	}

	/**
	 * Returns null for a non-ImageServer entry, a missing server or host, a service with no data
	 * frames, or a matched layer whose query returns no rows or columns. Otherwise it returns the
	 * distinct values of the field, in first-seen order. An exception ends the scan and returns
	 * the values gathered so far; this includes a non-numeric feature-layer ID or a server error.
	 */
	public ArrayList<Object> getUniqueValues(int layerid, String field)
	{
		if(getType().equals("ImageServer") == false)
			return null;
		
		ArrayList<Object> sampleValues = new ArrayList<Object>();
		
		try
		{
			ArcIMSLocal server = (ArcIMSLocal)getServer();
			if(server == null)
				return null;
			
			String host = server.getHost();
			int port = server.getPort();
			String user = server.getUser();
			String password = server.getPassword();
			// Treat empty credentials as missing
			if (user != null && user.length()==0)
				user=null;
			if (password != null && password.length()==0)
				password=null;
			
			if (host == null) 
				return null;
			
			String serviceName = label;

			ConnectionProxy connection = new ConnectionProxy();	
			
			Services services = null;
			if (host != null && !host.toLowerCase().startsWith("http"))
			{
				services = new Services();
				connection.setHost(host);
				connection.setPort(port);
				connection.setConnectionType(0);

				services.getServices(host, port, user, password);
				
			}
			else if (host != null && host.toLowerCase().startsWith("http"))
			{	
				services = new Services();
				
				URL url = null;
				try {
					url = new URL(host);
				} catch(Exception ex) {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Connection Failed", "Invalid connection parameters");
					ex.printStackTrace();
				}
	
				connection.setUrl(url);
				connection.setConnectionType(1);

				services.getServices(url, user, password);
				
			}

			if (user != null)
			{
				connection.setUsername(user);
			}
			if (password != null)
			{
				connection.setPassword(password);
			}
			connection.setDisplayMessages(false); 
			connection.setService(serviceName);

			
			Service aimsService = null;
			int resourceType = 0;

			for (int i=0; i<services.getServicesCount(); i++)
			{
				aimsService = services.getService(i);
				if(aimsService.getName().equals(serviceName) && aimsService.getType().equalsIgnoreCase("ImageServer"))
				{
					if(aimsService.getVersion().equalsIgnoreCase("ArcMap"))
						resourceType = 0;
					else
						resourceType = 1;
					break;
				}
			}
					
			Map aimsMap = null;
			if (resourceType == 1)
			{
				aimsMap = new Map();
				aimsMap.initMap(connection, 96L, false, false, true, false); 
			}
			else if (resourceType == 0)
			{
				DataFramesCollection dataframeColl = new DataFramesCollection();
				dataframeColl.buildDataFrames(connection, 96L, false, false, true, false);
				int dataframeIndex = 0;
				int count = dataframeColl.getDataFramesCount();
				if (count <= 0) return null;
				DataFrame df = dataframeColl.getDataFrame(dataframeIndex);
				aimsMap = df.getMap();
			}
			Layers aimsLayers = aimsMap.getLayers();
			
			com.esri.aims.mtier.model.map.layer.Layer layer = null;
			// The loop does not stop at a match, so every feature layer with this ID adds its
			// values to the same list.
			for(int i=0; i<aimsLayers.getCount(); i++)
			{
				layer = aimsLayers.item(i);
				if (layer instanceof FeatureLayer && (Integer.parseInt(layer.getID()) == layerid))
				{
					FeatureLayer fLayer = (FeatureLayer)layer;	
					Recordset recordset = fLayer.getRecordset();
					
					// The filter asks only for the requested field, with an empty where
					// expression, so each returned record holds that one value at index 0.
					Filter filter = new Filter();
					filter.setBoundingEnvelope(true);
					filter.setCheckesc(true);
					filter.setRelation("area_intersection");
					filter.addSubField(field);
					filter.setWhereExpression("");

					fLayer.setFilterObject(filter);
					recordset = aimsMap.sendGetFeatureRequest(fLayer);
					// A server error message is turned into an exception, which the catch below
					// handles by returning the list as it stands.
					if(aimsMap.getErrorMessage() != null)
						throw (new Exception(aimsMap.getErrorMessage()));
					fLayer.setFilterObject(null);
					
					int rowCount = recordset.getCount();
					int mcolCount = -1;
					if(rowCount > 0)
						mcolCount = recordset.getRecords(0).getCount();
					
					// When rowCount is 0, mcolCount stays at -1, so both an empty result and rows
					// without columns return null.
					if(rowCount < 1 || mcolCount < 1)
					{
						return null;
					}
					
					String v;
					// contains uses equals, so duplicates are dropped; for example, rows A, B, A
					// give [A, B]. Null values are skipped.
					for(int j=0; j<rowCount; j++)
					{
						v = recordset.getRecords(j).getFieldValue(0);
						if(v != null && !sampleValues.contains(v))
							sampleValues.add(v);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return sampleValues;
	}
}
