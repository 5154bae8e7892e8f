/*
 * Holds one tile's envelope and URL, and clips the envelope on construction to the horizon known
 * for its projected spatial reference. getGeogEnvelope gives the envelope back in WKID 4326
 * coordinates. The static helpers do the clipping and derive a range multiplier from the same
 * horizon data, looked up by wkid.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.ClientException;
import com.esri.client.app.util.SRTransformations;

public class TileCell {

	JSONObject envelope;
	String url;

	public TileCell(JSONObject envelope, String url) {
		// When clipping moves a value it writes into the JSON object passed in, so the caller's
		// envelope changes too.
		this.envelope = clipToHorizon(envelope);
		this.url = url;
	}

	public JSONObject getEnvelope() {
		return envelope;
	}

	public JSONObject getGeogEnvelope() {
		if(envelope == null) {
			return null;
		}
		if(!envelope.has("spatialReference")) {
			return null;
		}

		JSONObject envsr = (JSONObject) SRTransformations.updateCoordSys(envelope).get("spatialReference");
		// A geographic envelope, or one whose coordinate system cannot be told, is returned as the
		// same object.
		if(envsr == null || !envsr.has("cs") || envsr.get("cs").equals("gcs")) {
			return envelope;
		}

		// Packed as xmin, ymin, xmax, ymax and projected to 4326, by wkid when present, else by
		// wkt; the result is read back from this array.
		double[] ecoords = {envelope.getDouble("xmin"), envelope.getDouble("ymin"), envelope.getDouble("xmax"), envelope.getDouble("ymax")};
		if(envsr.has("wkid")) {
			SRTransformations.project(ecoords, 2, envsr.getInt("wkid"), 4326);
		} else {
			SRTransformations.project(ecoords, 2, envsr.getString("wkt"), 4326);
		}

		JSONObject genv = new JSONObject();
		JSONObject sr = new JSONObject();
		// The wkid is stored as the string 4326, not as a number.
		sr.put("wkid", "4326");
		genv.put("spatialReference", sr);
		genv.put("xmin", ecoords[0]);
		genv.put("ymin", ecoords[1]);
		genv.put("xmax", ecoords[2]);
		genv.put("ymax", ecoords[3]);
		return genv;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns ext untouched when it has no spatial reference, is geographic, has no wkid, or has
	 * no four-value horizon; otherwise it clips with the two-argument form.
	 */
	public static JSONObject clipToHorizon(JSONObject ext) {
		JSONObject sr = null;
		if(ext.has("spatialReference"))
		{
			sr = (JSONObject)ext.get("spatialReference");
		}
		if(sr == null) {
			return ext;
		}
		if(!sr.has("cs"))
		{
			SRTransformations.updateCoordSys(ext);
		}
		if(sr.get("cs").equals("gcs"))
		{
			return ext;
		}
		if(!sr.has("wkid")) {
			return ext;
		}
		Integer wkid = new Integer(sr.get("wkid").toString());
		double[] horizon = SRTransformations.getHorizon(wkid);
		if(horizon == null || horizon.length != 4) {
			return ext;
		}

		return clipToHorizon(ext, horizon);
	}

	/**
	 * The horizon's x width divided by 360, capped at 122315.0, which is also returned when sr is
	 * null, has no wkid or has no horizon. A horizon from x -20000000 to 20000000 gives 40000000 /
	 * 360, about 111111.1, under the cap.
	 */
	public static double getRangeMultiplier(JSONObject sr) {
		double defaultMultiplier = 122315.0;
		if(sr == null) {
			return defaultMultiplier;
		}
		if(!sr.has("wkid")) {
			return defaultMultiplier;
		}
		Integer wkid = new Integer(sr.get("wkid").toString());
		double[] horizon = SRTransformations.getHorizon(wkid);
		if(horizon == null || horizon.length != 4) {
			return defaultMultiplier;
		}
		double m = (Math.abs(horizon[2] - horizon[0]) / 360);
		if(m > defaultMultiplier) {
			m = defaultMultiplier; //utmost value for multiplier
		}
		return m;
	}

	/**
	 * horizon is in the same order as coords: xmin, ymin, xmax, ymax. Minimums are raised and
	 * maximums lowered to it, e.g. xmin -200 against -180 becomes -180; ext is written only when a
	 * value moves, and is returned either way.
	 */
	public static JSONObject clipToHorizon(JSONObject ext, double[] horizon) {
		if(ext == null) {
			throw new ClientException("Extend can not be null");
		}
		if(!ext.has("xmin") || !ext.has("xmax") || !ext.has("ymin") || !ext.has("ymax")) {
			throw new ClientException("Invalid extent");
		}
		//evaluate the coords for horizon
		double[] coords = {
				new Double(ext.get("xmin").toString()),
				new Double(ext.get("ymin").toString()),
				new Double(ext.get("xmax").toString()),
				new Double(ext.get("ymax").toString())
		};

		boolean changed = false;
		for(int i = 0; i < 4; i++) {
			if(i < 2) {
				//the min x, min y
				if(coords[i] < horizon[i]) {
					changed = true;
					coords[i] = horizon[i];
				}
			} else {
				//for max x, y
				if(coords[i] > horizon[i]) {
					changed = true;
					coords[i] = horizon[i];
				}
			}
		}

		if(!changed) {
			return ext;
		}

		ext.put("xmin", coords[0]);
		ext.put("ymin", coords[1]);
		ext.put("xmax", coords[2]);
		ext.put("ymax", coords[3]);
		return ext;
	}
}
