package com.esri.arcgis.server.core;

import com.esri.arcgis.carto.IFeatureLayer;
import com.esri.arcgis.carto.ILayer;
import com.esri.arcgis.carto.IMapLayerInfo;
import com.esri.arcgis.carto.IMapLayerInfos;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.geodatabase.IFeature;
import com.esri.arcgis.geodatabase.IFeatureCursor;
import com.esri.arcgis.geodatabase.IField;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geoprocessing.GPServer;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectManager;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IStringArray;
import com.esri.arcgis.system.ServerInitializer;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.widgets.Display;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * The virtual service object for associated with the ESRI Local Server service which is running 
 * @see com.esri.arcgis.server.core.GISService
 *
 */
class ArcGISLocalService extends GISService implements GPService{
	private GPTask [] tasks;

	/**
	 * With forceload false this never contacts the server and may return null.
	 */
	Layer[] getLayers(boolean forceload) {
		Layer [] layers = super.getLayers();
		if (layers == null && forceload) 
			return getLayers();
		else return layers;
	}
	
	/**
	 * Layers are loaded lazily, and only when none are cached. Non-map services store nothing, so
	 * this can keep returning null.
	 */
	Layer[] getLayers() {
		Layer [] layers = super.getLayers();
		if (layers == null) {
			getLayerInfos();
			layers = super.getLayers();
		}
		return layers;
	}
	/**
	 * Create an object for hosting ESRI Local Server service
	 * @param label the label of the service on the Server Diretory view
	 * @param type  the type of the service, MapServer, ImageServer, GeocodeServer or GPServer
	 */
	public ArcGISLocalService(String label, String type) {
		super(label, type);
	}

	/**
	 * Assumes the owning server is an ArcGISLocalServer; any other server type throws
	 * ClassCastException.
	 */
	String getTooltipFull(){
		return "Server Type = " + this.getServer().getType() +
			   "\nHost = " + ((ArcGISLocalServer)this.getServer()).getHost() +
			   "\nType = " + this.getType();
	}
   /**
    * Transverse to get the higherarchy structure of layers in this GIS service. 
    */
	void getLayerInfos(){		

		if (!this.getType().equals("MapServer"))
			return;
		ArrayList<Layer> list = new ArrayList<Layer>();
		IServerContext sc = null;
		ArcGISLocalServer server = (ArcGISLocalServer)getServer();
		new ServerInitializer().initializeServer(server.getDomain(),server.getUser(), server.getPassword());
		try{	    	
	    	ServerConnection serverConnection = new ServerConnection();
			serverConnection.connect(server.getHost());
			//Get a local server's object manager.
			IServerObjectManager som = serverConnection.getServerObjectManager();
			// create a ServerObject from the MapServer
			sc = som.createServerContext(this.label, "MapServer");
			// get the map server
			MapServer ms = (MapServer)sc.getServerObject();
			//get the default map name of the map server
			String mapName = ms.getDefaultMapName();
			// get the map layer informaion 
			IMapServerInfo si = ms.getServerInfo(mapName);
			IMapLayerInfos infos = si.getMapLayerInfos();
			for(int i=0; i< infos.getCount(); i++) {
				IMapLayerInfo layerinfo = infos.getElement(i);
				// Any layer with a parent ID of zero or more is skipped, so only top-level layers
				// are examined.
				if(layerinfo.getParentLayerID() >=0) continue; //exclude sub-layers
				// Only feature layers, layers with sublayers, or composite layers become Layer
				// entries.
				if (layerinfo.isFeatureLayer() || (layerinfo.getSubLayers() != null && layerinfo.getSubLayers().getCount() > 0) || layerinfo.isComposite()){
				    String layername = layerinfo.getName();
					Layer layer = new Layer(layername);
					if(layerinfo.isHasAttributes()){
						IFields fields = layerinfo.getFields();
						// Stays 0 unless a geometry field has geometry type 1, 3 or 4. With
						// several geometry fields, the last matching one wins.
						int type = 0;
						GISField []  gisFields = new GISField[fields.getFieldCount()];
						for(int j=0; j< fields.getFieldCount(); j++){
							IField field = fields.getField(j);
							int fieldtype = field.getType();
							if(fieldtype == 7){ //geometry field
								switch(field.getGeometryDef().getGeometryType()){
								case 1:type = Layer.POINT;
								       break;
								case 3:type = Layer.LINE;
								       break;
								case 4:type = Layer.POLYGON;
								       break;
								}
								
							}
							// Field types that getFieldType does not support are stored with a
							// null type.
							gisFields[j] = new GISField(field.getName(), getFieldType(fieldtype));
						}
						layer.setFields(gisFields); //save the fields information
						layer.setType(type); //save the layer typed determined by its geometry types
					}	
					layer.setComposite(layerinfo.isComposite());
					layer.setId(layerinfo.getID());
				    int parentLayerID = layerinfo.getParentLayerID();
				    if(parentLayerID != -1){
				    	//add a sublayer to a parent layer
				    	for(int j=0; j< list.size(); j++)
				    		if(list.get(j).getId()==parentLayerID){
				    			list.get(j).addSublayers(layer);
				    			break;
				    		}
				    		
				    }else
				    	list.add(layer);
				    layer.setParent(this);
				}

			}
		}
	    catch(UnknownHostException ex){
		    MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Connection Failed", ex.toString());
		    ex.printStackTrace();
	    }
	    catch (IOException ex) {
		    MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Connection Failed", ex.toString());
		    ex.printStackTrace();
	    }
		finally{
			// The context is null if the failure came before createServerContext. Otherwise it is
			// released even after a caught error.
			if (sc != null) {
				try {
			        sc.releaseContext();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Also runs after a caught connection error, storing whatever was collected, possibly an
		// empty array.
		setLayers(list.toArray(new Layer[list.size()]));
	}
	
	/**
	 * Convert the ESRI field type into the type of this application
	 * @param type the field type of ESRI filed
	 * @return the field type of this application, or null if it is not supported
	 */
	static public String getFieldType(int type){
		// Callers must handle null for any other code, such as 7 for geometry fields.
		switch(type){
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
			return GISField.NUMERIC;
		case 4:
			return GISField.STRING;
		case 5:
			return GISField.DATE;
		default:
		    return null;
		}
	}
	/**
	 * Get the unique values of a field of specified GIS layer
	 * @param layerid the ID of the GIS layer
	 * @param field the field name in which the unique values are from
	 * @return the unique values, or null if this GIS service is not a map service
	 */
	public ArrayList<Object> getUniqueValues(int layerid, String field){
		if (!this.getType().equals("MapServer"))
			return null;

		ArrayList<Object> values = new ArrayList<Object>();
		IServerContext ctx = null;
		ArcGISLocalServer server = (ArcGISLocalServer)getServer();
		new ServerInitializer().initializeServer(server.getDomain(),server.getUser(), server.getPassword());

		try{	    	
	    	ServerConnection serverConnection = new ServerConnection();
			serverConnection.connect(server.getHost());
			//Get a local server's object manager.
			IServerObjectManager som = serverConnection.getServerObjectManager();
			
			ctx = som.createServerContext(this.label, "MapServer");
			MapServer mapserver = (MapServer)ctx.getServerObject();
			
			String mapName = mapserver.getDefaultMapName();
			ILayer layer = mapserver.getLayer(mapName, layerid);
			if(layer instanceof IFeatureLayer){
				IFeatureLayer flayer = (IFeatureLayer)layer;
				IFeatureCursor cursor = flayer.search(null,false);
				// A null filter makes the cursor visit every feature in the layer.
				for(IFeature feature = cursor.nextFeature(); feature != null; feature = cursor.nextFeature()){
					IFields fields = feature.getFields();
					if(fields != null)
					 for(int i=0; i<fields.getFieldCount(); i++){
						 IField f = fields.getField(i);
						 int ftype = f.getType();
						 
						 // skip field types without comparable values
						 if(ftype==8 || 
							ftype==7 ||
							ftype==9 ||
							ftype==12) continue;
						 // The field name is matched case-insensitively. Only the first match per
						 // feature is read, then the field loop ends.
						 if(field.equalsIgnoreCase(f.getName())){
							 Object old = feature.getValue(i);
							 if(old != null){
								String v = null;
								// Dates are formatted as short dates in the default locale, so
								// values on the same day with different times become one entry.
								if(old instanceof Calendar){
									Date date = ((Calendar)old).getTime();
									DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
									v = df.format(date);
								} else if(old instanceof Date){
									Date date = (Date)old;
									DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
									v = df.format(date);
								}
								else v = old.toString();
								// Values are de-duplicated as strings by linear search. For
								// example, 1,000 distinct values take about 500,000 comparisons.
								if(v!=null &&! values.contains(v)){
								     values.add(v);
								}
							}
							break;
						 }
						 
					 }
				}
				// The result is an empty or partial list, not null, when the layer is not a
				// feature layer or an exception is caught.
				return values;
		    }
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if (ctx != null) {
				try {
			        ctx.releaseContext();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return values;
	}
	/**
	 * Get the GP tasks of GP service
	 * @return null if this GIS service is not a GP service
	 */
	public GPTask[] getTask(){
		if(!this.getType().equals("GPServer"))
			return null;
		// Only a successful result is cached; after a failure later calls retry the server.
		if(this.tasks != null)
			return this.tasks;
		ArrayList<GPTask> list = new ArrayList<GPTask>();
		IServerContext ctx = null;
		ArcGISLocalServer server = (ArcGISLocalServer)getServer();
		new ServerInitializer().initializeServer(server.getDomain(),server.getUser(), server.getPassword());

		try{	    	
	    	ServerConnection serverConnection = new ServerConnection();
			serverConnection.connect(server.getHost());
			//Get a local server's object manager.
			IServerObjectManager som = serverConnection.getServerObjectManager();
			
			// Connection and lookup errors are caught below, leaving the list empty or partially
			// filled.
			ctx = som.createServerContext(this.label, "GPServer");
			GPServer gp = (GPServer)ctx.getServerObject();
			IStringArray tasks = gp.getTaskNames();
			for(int i=0; i<tasks.getCount(); i++){
				GPTask task = new GPTask(tasks.getElement(i));
				task.setParent(this);
				list.add(task);
			}
			
		}
		catch(Exception ex){
			ex.printStackTrace();
			return list.toArray(new GPTask[list.size()]);
		}
		finally{
			if (ctx != null) {
				try {
			        ctx.releaseContext();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		this.tasks = list.toArray(new GPTask[list.size()]);
		return this.tasks;
	}

}
