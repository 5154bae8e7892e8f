package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.handler.util.SRTransformations;
import com.esri.arcgis.rest.server.ClientException;

import org.json.JSONObject;

/**
 * Represents the envelope(extent), url and
 * other geographical related information
 * associated with a tile that needs
 * to be drawn in a specific position. 
 */
public class TileCell {
	
	JSONObject envelope;
	String url;
	
	/**
	 * Creates a Cache Tile.
	 * @param envelope Tile Cell Envelope
	 * @param url Tile Cell URL
	 */
	public TileCell(JSONObject envelope,String url) {
		// Clipping happens once at construction and writes into the passed envelope object itself.
		this.envelope = clipToHorizon(envelope);
		this.url = url;
	}
	
	/**
	 * Returns Tile Cell JSONEnvelope
	 * @return TileCell Envelope
	 */
	public JSONObject getEnvelope() {
		return envelope;
	}
	
	/**
	 * Returns Geographic Extent.
	 * @return JSONObject Geographic Extent
	 */
	public JSONObject getGeogEnvelope(){
		if (envelope==null) return null;
		if (!envelope.has("spatialReference")) return null;
		JSONObject envsr = (JSONObject)SRTransformations.updateCoordSys(envelope).get("spatialReference");
		// Envelopes already geographic, or with no known coordinate system, are returned
		// unprojected.
		if (envsr==null || !envsr.has("cs") || envsr.get("cs").equals("gcs")) return envelope;
		
		double[] ecoords = new double[]{
				envelope.getDouble("xmin"),
				envelope.getDouble("ymin"),
				envelope.getDouble("xmax"),
				envelope.getDouble("ymax")
		};
		// Projects the two corner points to WGS84 (wkid 4326), preferring wkid and falling back to
		// wkt.
		if (envsr.has("wkid")) SRTransformations.project(ecoords, 2, envsr.getInt("wkid"), 4326);
		else SRTransformations.project(ecoords, 2, envsr.getString("wkt"), 4326);
		
		JSONObject genv = new JSONObject();
		JSONObject sr = new JSONObject();
		sr.put("wkid","4326");
		genv.put("spatialReference", sr);
		genv.put("xmin",ecoords[0]);
		genv.put("ymin",ecoords[1]);
		genv.put("xmax",ecoords[2]);
		genv.put("ymax",ecoords[3]);
		return genv;
	}
	
	/**
	 * Returns URL. 
	 * @return Tile Cell URL
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns Clipped Envelope.
	 * @param ext Input Tile Cell Envelope
	 * @return JSONObject
	 */
	public static JSONObject clipToHorizon(JSONObject ext){
		JSONObject sr=null;
		if(ext.has("spatialReference")) sr = (JSONObject)ext.get("spatialReference");
		
		if (sr==null) return ext;
		
		// Relies on updateCoordSys filling in cs on this same sr object; sr.get throws
		// JSONException if cs is still absent.
		if(! sr.has("cs")) SRTransformations.updateCoordSys(ext);
		if(sr.get("cs").equals("gcs")) return ext;
		
		// Only wkid-based references can have a horizon; wkt-only ones are returned unclipped.
		if(!sr.has("wkid")) return ext;		
		Integer wkid = new Integer(sr.get("wkid").toString()); 		
		double[] horizon = SRTransformations.getHorizon(wkid);
	
		if(horizon!=null && horizon.length==4)
		{
			ext = clipToHorizon(ext, horizon);
		}
		
		return ext;
	}
	
	/**
	 * Calculates a resonable range muliplier.
	 * @return RangeMultiplier
	 */
	public static double getRangeMultiplier(JSONObject sr){
		double m = 122315;// default precision
		if(sr==null) return m;
		if(!sr.has("wkid")) return m;
		
		Integer wkid = new Integer(sr.get("wkid").toString());
		double[] horizon = SRTransformations.getHorizon(wkid);
		if(horizon!=null && horizon.length==4)
		{
			// Horizon width in units per degree, capped at 122315; e.g. a horizon from -20037508
			// to 20037508 gives 40075016 / 360 ≈ 111319.5.
			m = Math.abs(horizon[2]-horizon[0])/360;
			if(m>122315) m=122315;
		}
		
		return m;
	}

	/**
	 * Returns Clipped Envelope.
	 * @param ext Input Tile Cell Envelope, extent to clip
	 * @param horizon Horizon
	 * @return JSONObject
	 */
	public static JSONObject clipToHorizon(JSONObject ext, double[] horizon) {
		if (ext == null) {
			throw new ClientException("Extend can not be null");
		}
		// Rejects an extent missing any of its four bounds.
		if (!ext.has("xmin") || !ext.has("xmax") || !ext.has("ymin") || !ext.has("ymax")) {
			throw new ClientException("Invalid extent");
		}
		double[] coords = new double[]{
				new Double(ext.get("xmin").toString()),
				new Double(ext.get("ymin").toString()),
				new Double(ext.get("xmax").toString()),
				new Double(ext.get("ymax").toString())
			};
		boolean changed = false;
		// Horizon order is xmin, ymin, xmax, ymax: minimums are raised and maximums lowered, e.g.
		// xmin -25e6 against horizon xmin -20e6 becomes -20e6.
		for(int i=0; i<4; i++){
			if(i<2){
				if(coords[i]<horizon[i]){
					changed = true;
					coords[i]=horizon[i];
				}
			}
			else{
				if(coords[i]>horizon[i]){
					changed = true;
					coords[i]=horizon[i];
				}
			}
		}
	
		// Untouched extents keep their original values and types; clipped ones get double values
		// written back.
		if(!changed) return ext;
	
		ext.put("xmin",coords[0]);
		ext.put("ymin",coords[1]);
		ext.put("xmax",coords[2]);
		ext.put("ymax",coords[3]);
		return ext;
	}
}
