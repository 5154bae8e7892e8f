/*
 * One service listed by an ArcGIS Server catalog, with label holding its URL and name holding the
 * catalog's service name. Details are fetched lazily over SOAP. getLayers loads map layers through
 * getLayerInfos on first use, getTask caches the geoprocessing task names, and getUniqueValues
 * collects distinct values of one field of a layer. Each remote call builds a stub on the service
 * URL and copies the owning ArcGISInternetServer's user and password onto it when both are
 * non-empty. getLayerInfos, getUniqueValues and getTask cast getServer() to ArcGISInternetServer,
 * so setServer must have been called first.
 */
package com.esri.arcgis.server.core;

import com.esri.arcgisws.EsriFieldType;
import com.esri.arcgisws.EsriGeometryType;
import com.esri.arcgisws.EsriQueryResultFormat;
import com.esri.arcgisws.Field;
import com.esri.arcgisws.Fields;
import com.esri.arcgisws.GPServerBindingStub;
import com.esri.arcgisws.LayerDescription;
import com.esri.arcgisws.MapDescription;
import com.esri.arcgisws.MapLayerInfo;
import com.esri.arcgisws.MapServerBindingStub;
import com.esri.arcgisws.MapServerInfo;
import com.esri.arcgisws.QueryFilter;
import com.esri.arcgisws.QueryResultOptions;
import com.esri.arcgisws.Record;
import com.esri.arcgisws.RecordSet;

import java.net.URL;
import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

/**
 * GIS service object which represents the ArcGIS server internet service.
 *
 */

class ArcGISInternetService extends GISService implements GPService {

	private String name;
	/**
	 * Cached after the first successful getTask; it stays null after a failure, so the next call
	 * tries again.
	 */
	private GPTask[] tasks;

	ArcGISInternetService(Image image, String label) {
		super(image, label);
	}

	ArcGISInternetService(String label, String type) {
		super(label, type);
 	}

	ArcGISInternetService(String label, String name, String type) {
		super(label, type);
		this.name = name;
 	}

	/**
	 * Prefers the catalog name; otherwise the name is taken from the URL path. Example:
	 * ".../services/World/MapServer" ends in MapServer and gives "World", while
	 * ".../services/Roads/FeatureServer/0" gives the third-last segment, "Roads".
	 */
	String getLabel() {
		if(name != null) {
			return name;
		}
		String[] tokens = label.split("/");
		int i = tokens.length;
		if(tokens[i-1].equals("MapServer") || tokens[i-1].equals("GeocodeServer") || tokens[i-1].equals("GPServer")) {
			return tokens[i-2];
		}
		else {
			return tokens[i-3];
		}
	}

	/**
	 * The label doubles as the service URL.
	 */
	String getURL() {
		return label;
	}

	String getTooltipFull() {
		return
				"Server Type = " +
				getServer().getType() +
				"\nURL = " +
				getURL() +
				"\nType = " +
				getType();
	}

	void getLayerInfos() {
		// Only MapServer services have layers; other types return without calling setLayers.
		if(!this.getType().equals("MapServer")){
			return;
		}
		ArrayList<Layer> list = new ArrayList<Layer>();
		try {
			MapServerBindingStub ms = new MapServerBindingStub(new URL(getURL()), null);
			ArcGISInternetServer server = (ArcGISInternetServer)getServer();
			String user = server.getUser();
			String password = server.getPassword();
			if(user != null && user.length() > 0 && password != null && password.length() > 0){
				ms.setUsername(user);
				ms.setPassword(password);
			}

			String mapName = ms.getDefaultMapName();
			MapServerInfo si = ms.getServerInfo( mapName );

			MapLayerInfo[] infos = si.getMapLayerInfos();
			for( int i=0;i<infos.length;i++){
				MapLayerInfo layerInfo = infos[i];
				int[] subLayerIDs = layerInfo.getSubLayerIDs();
				// Only top-level layers (parent id below 0) are kept, and only if they are feature
				// layers, composites or have sublayers.
				if ( (layerInfo.getParentLayerID() < 0) && (layerInfo.isIsFeatureLayer() || layerInfo.isIsComposite() || ( subLayerIDs != null && subLayerIDs.length > 0) ) ) {
					
					int layerid = infos[i].getLayerID();
					Fields farray = infos[i].getFields();
					if (farray != null){
						Field[] fields = farray.getFieldArray();
						// Layers with a missing or empty field list are skipped.
						if(fields != null && fields.length > 0) {
							String layername = infos[i].getName();
	
							// Stays 0 when no geometry field exists; with several geometry fields
							// the last recognised one wins, and other geometry types leave it
							// unchanged.
							int type = 0;
							GISField[] gisFields = new GISField[fields.length];
							for(int j=0;j<fields.length;j++){
								EsriGeometryType fieldtype = null;
								if ( fields[j].getType() == EsriFieldType.esriFieldTypeGeometry ){
									fieldtype = fields[j].getGeometryDef().getGeometryType();
									if(fieldtype == EsriGeometryType.esriGeometryPoint || fieldtype == EsriGeometryType.esriGeometryMultipoint) {
										type = Layer.POINT;
									}
									else if(fieldtype == EsriGeometryType.esriGeometryPolyline) {
										type = Layer.LINE;
									}
									else if(fieldtype == EsriGeometryType.esriGeometryPolygon) {
										type = Layer.POLYGON;
									}
								}
								// Field types that getFieldType does not map get a null type.
								gisFields[j] = new GISField(fields[j].getName(), getFieldType(fields[j].getType()));
							}

							Layer layer = new Layer(layername);
							layer.setId(layerid);
							layer.setType(type);
							layer.setParent(this);
							layer.setFields(gisFields);
							list.add(layer);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Also runs after an exception, so the layers read before the failure are still stored.
		setLayers(list.toArray(new Layer[list.size()]));
	}
	
	/**
	 * Maps Esri field types onto the three GISField categories; the five numeric kinds, including
	 * OID, map to NUMERIC, while a null type and any type not listed give null.
	 */
	public static String getFieldType(EsriFieldType type) {
		if ( type == null )
			return null;
		if ( type == EsriFieldType.esriFieldTypeString )
			return GISField.STRING;
		else if ( type == EsriFieldType.esriFieldTypeDate )
			return GISField.DATE;
		else if ( type == EsriFieldType.esriFieldTypeDouble || type == EsriFieldType.esriFieldTypeInteger
				|| type == EsriFieldType.esriFieldTypeOID || type == EsriFieldType.esriFieldTypeSingle
				|| type == EsriFieldType.esriFieldTypeSmallInteger)
			return GISField.NUMERIC;
		return null;
	}


	/**
	 * With forceload false this only returns what is already loaded, possibly null; with true it
	 * behaves like getLayers().
	 */
	Layer[] getLayers(boolean forceload) {
		Layer[] layers = super.getLayers();
		if(layers == null) {
			if(forceload) {
				return getLayers();
			}
		}
		return layers;
	}

	/**
	 * Loads from the server only when nothing is stored yet.
	 */
	Layer[] getLayers() {
		Layer[] layers = super.getLayers();
		if(layers == null) {
			getLayerInfos();
			layers = super.getLayers();
		}
		return layers;
	}
	
	/**
	 * Collects the distinct non-null string forms of one field's values, in first-seen order, from
	 * every layer description whose id matches. A failure returns whatever was gathered before it.
	 */
	public ArrayList<Object> getUniqueValues(int layerid, String field) {
		ArrayList<Object> sampleValues = new ArrayList<Object>();
		try {
			int valuecounter = 0;
			MapServerBindingStub ms = new MapServerBindingStub(new URL(getURL()), null);
			ArcGISInternetServer server = (ArcGISInternetServer)getServer();
			String user = server.getUser();
			String password = server.getPassword();
			if(user != null && user.length() > 0 && password != null && password.length() > 0){
				ms.setUsername(user);
				ms.setPassword(password);
			}

			String mapName = ms.getDefaultMapName();
			MapServerInfo si = ms.getServerInfo( mapName );
			MapDescription md = si.getDefaultMapDescription();
	    	LayerDescription [] lds = md.getLayerDescriptions();
	    	if ( lds != null && lds.length > 0 ){
		    	for ( LayerDescription ld : lds ){
		    		if(ld.getLayerID() == layerid ){

				    	QueryFilter queryFilter = new QueryFilter();
				    	queryFilter.setWhereClause("");
				    	queryFilter.setSubFields(field);

				    	QueryResultOptions qrOptions = new QueryResultOptions(EsriQueryResultFormat.esriQueryResultRecordSetAsObject, null, null);
				    	RecordSet recordSet = null;
				    	
				    	try {
					    	// queryFeatureData2 is tried first. If the error message contains
					    	// "Unsupported request name", the older queryFeatureData by layer id
					    	// is used instead; any other error is rethrown to the outer catch.
					    	recordSet = (RecordSet) ms.queryFeatureData2(ms.getDefaultMapName(), ld, queryFilter, qrOptions).getObject();
				    	}
				    	catch (Exception e ) {
				    		if ( e.getMessage() != null && e.getMessage().indexOf("Unsupported request name") > -1 )
				    			recordSet = ms.queryFeatureData(ms.getDefaultMapName(), layerid, queryFilter);
				    		else
				    			throw e;
		
				    	}
				
				    	// A missing or empty record set moves on to the next layer description.
				    	if ( recordSet == null || recordSet.getRecords() == null || recordSet.getRecords().length <=0 )
				    		continue;
			
				    	Record[] records = recordSet.getRecords();
				    	Fields returnedFields = recordSet.getFields();
				    	
		    	        int count = records.length;
		    	        Object [] values = null;
		    	        for ( int i=0; i< count;i++){
		    	        	
		    	        	Field [] retFields = returnedFields == null ? null : returnedFields.getFieldArray();
		    	        	
		    	        	values = records[i].getValues();
		    	        	// Values are matched to fields by position, so records whose value
		    	        	// count differs from the returned field count are skipped.
		    	        	if( retFields == null || retFields.length != values.length )
		    	        		continue;
		    		        for ( int fieldInd=0; fieldInd<values.length; fieldInd++ ){
		    		        	// Field names match case-insensitively, and only the first match
		    		        	// in each record is used.
		    		        	if ( retFields[fieldInd].getName().equalsIgnoreCase(field) ){
		    		        		String v = values[fieldInd] == null ? null : values[fieldInd].toString();
		    			    		// Every value is stored as a string, so 5 and "5" from
		    			    		// different records count as the same value.
		    			    		if(v != null && !sampleValues.contains(v)) {
		    			    			sampleValues.add(v);
		    			    			valuecounter++;
		    			    		}
		    		        		break;
		    		        	}
		    		        }
	    		        } 
	    	        }
		    	}
		    	
				return sampleValues;

			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return sampleValues;
	}
	
	/**
	 * Returns the cached array when present. Credentials go onto the stub only when user and
	 * password are both non-empty, and each task name becomes a GPTask whose parent is this
	 * service.
	 */
	public GPTask[] getTask() {
		if(tasks != null) {
			return tasks;
		}
		try {
			ArcGISInternetServer server = (ArcGISInternetServer)getServer();
			URL url = new URL(getURL());
			GPServerBindingStub gp = null;
			if(server.getUser() != null && !server.getUser().equals("") && server.getPassword() != null && !server.getPassword().equals("")) {
				gp = new GPServerBindingStub(url, null);
				gp.setUsername(server.getUser());
				gp.setPassword(server.getPassword());
			}
			else {
				gp = new GPServerBindingStub(url, null);
			}
			ArrayList<GPTask> list = new ArrayList<GPTask>();
	        String[] names = gp.getTaskNames();
	        for (String name : names) {
	        	GPTask task = new GPTask(name);
	        	task.setParent(this);
	        	list.add(task);
	        }
	        tasks = list.toArray(new GPTask[list.size()]);
	    }
		catch (Exception e) {
			e.printStackTrace();
	    }
    	return tasks;
	}
}
