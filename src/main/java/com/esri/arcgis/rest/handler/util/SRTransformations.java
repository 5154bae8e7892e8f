package com.esri.arcgis.rest.handler.util;

import com.esri.sde.sdk.pe.engine.PeCSTransformations;
import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeGTTransformations;
import com.esri.sde.sdk.pe.engine.PeGeogcs;
import com.esri.sde.sdk.pe.engine.PeGeogtran;
import com.esri.sde.sdk.pe.engine.PeHorizon;
import com.esri.sde.sdk.pe.engine.PeInteger;
import com.esri.sde.sdk.pe.engine.PeProjcs;
import com.esri.sde.sdk.pe.engine.PeProjectionException;
import com.esri.sde.sdk.pe.factory.PeFactory;
import com.esri.sde.sdk.pe.factory.PeFactoryCodelist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Static helpers for spatial reference lookup and in-place coordinate projection. The caches below
 * are shared by all callers for the life of the class.
 */
public class SRTransformations {
    static private final Logger logger = Logger.getLogger(SRTransformations.class.getName());

    /**
     * Keyed by the source GCS name followed by the target GCS name, so each direction is cached
     * separately.
     */
    static private Map<String,PeGeogtran> geogTrans = Collections.synchronizedMap(new HashMap<String,PeGeogtran>());
    /**
     * Pairs with no known transformation, so the full code scan in findGeogTran runs only once per
     * pair.
     */
    static private List<String> notAvailTrans = Collections.synchronizedList(new ArrayList<String>());

    /**
     * An empty array marks a WKID already found to have no horizon, so it is not recomputed.
     */
    static private Map<Integer,double[]> horizons = Collections.synchronizedMap(new HashMap<Integer,double[]>());


    /**
     * Get JSONObject representing spatial reference for the WKID specified.
     *
     * @param wkid WKID of the PeCoordsys object.
     * @return JSONObject;  null is returned if spatial reference
     * is not found for the WKID specified.
     */
    static public JSONObject getSpatialReference(int wkid) {
        try {
            PeCoordsys coordsys = PeFactory.coordsys(wkid);
            JSONObject sr = new JSONObject();
            if (coordsys instanceof PeGeogcs) {
                sr.put("cs", "gcs");
            } else if (coordsys instanceof PeProjcs) {
                sr.put("cs", "pcs");
            } else sr.put("cs", "uknown");
            sr.put("wkid", wkid);
            return sr;
        } catch (Throwable ignore) {
            logger.log(Level.FINE, "Cannot find PeCoordsys object for SR:" + wkid, ignore);
        }
        return null;
    }

    /**
     * Update JSON object representing an extent with correct information regrding it's coordinate system.
     * It is upto the caller to make sure JSON object specified as input is for extent object.
     * <br>
     * Following example shows a JSON object with "spatialReference" and other entries ... <br>
     * <pre>
     * JSONObject ext = {"xmin": ..., "spatialReference": {
     * 		"cs": "gcs",           // gcs or pcs
     *      "wkid": 4326 or "wkt": "...."
     *      }
     *      ...
     *	}
     * </pre>
     * <br>
     * Note : This function returns the JSON object specified as input with updated/added information about
     * spatialReference entry.<BR>
     * @param ext
     * @return JSONObject
     */
    static public JSONObject updateCoordSys(JSONObject ext) {
        JSONObject sr = null;
        if (ext.has("spatialReference")) {
            sr = (JSONObject) ext.get("spatialReference");
            // Filled in only when "cs" is absent. wkid takes precedence over wkt, and with neither
            // the entry is kept unchanged.
            if (!sr.has("cs")) {
                JSONObject found = null;
                if (sr.has("wkid")) found = getSpatialReference(new Integer(sr.getInt("wkid")));
                else if (sr.has("wkt"))
                    found = getSpatialReference(sr.getString("wkt"));
                sr = found != null ? found : sr;
            }
        }
        // sr is null when ext has no spatialReference, and org.json removes a key put with a null
        // value. When the lookup fails, the existing object is kept. The same ext object is returned.
        return ext.put("spatialReference", sr);
    }


    /**
     * Get JSONObject representing spatial reference for the WKT specified.
     *
     * @param wkt WKT of the PeCoordsys object.
     * @return JSONObject; null is returned if spatial reference
     * is not found for the WKT specified.
     */
    static public JSONObject getSpatialReference(String wkt) {
        try {
            PeCoordsys pobj = PeCoordsys.fromString(wkt);
            JSONObject sr = new JSONObject();
            if (pobj instanceof PeGeogcs) {
                sr.put("cs", "gcs");
            } else if (pobj instanceof PeProjcs) {
                sr.put("cs", "pcs");
            } else sr.put("cs", "uknown");
            sr.put("wkt", wkt);
            return sr;
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Get horizon of coordinate system.
     *
     * @param wkid
     * @return double[coordinates of the horizon]  Null is returned if coordinate system doesn't have horizon.
     * i.e. for GCS and Geocentric coordinate system.
     */
    static public double[] getHorizon(int wkid) {
        // There are three cases. Null means not computed yet, empty means computed with no
        // horizon, and anything else is the cached result.
        double[] h = horizons.get(Integer.valueOf(wkid));
        if (h != null && h.length > 0) return h;
        else if (h != null) return null;

        try {
            PeCoordsys coordsys = PeFactory.coordsys(wkid);
            if (coordsys == null || !(coordsys instanceof PeProjcs)) return null;

            PeHorizon[] ghs = ((PeProjcs) coordsys).horizonGcsGenerate();
            if (ghs != null && ghs.length > 0) {
                // Horizon points come back as interleaved x,y pairs that are treated as WKID 4326
                // coordinates, so 8 doubles give 4 points. They are projected in place, and a
                // failed projection is cached as no horizon.
                h = ghs[0].getCoord()[0];
                if (!project(h, h.length / 2, 4326, wkid)) h = new double[0];
            } else h = new double[0];
            horizons.put(Integer.valueOf(wkid), h);
            return (h.length > 0 ? h : null);
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Project the coordinates between two spatial references specified.
     * Note: This function replaces the content of coords array with projected coordinates ..
     * <p>
     * from WKID - spatial reference associated with the coords.
     * to   WKID - spatial reference to be associated with the coords.
     *
     * @param coords    ordinates of points to be transformed. array size should be 2xnumPoints.
     * @param numCoords # of points. [i.e. 1/2 of coords.length]
     * @param from      WKID of the spatial reference [PeCoordsys].
     * @param to        WKID of the spatial reference [PeCoordsys].
     * @return boolean true if projection is successful; false otherwise.
     * @throws IllegalArgumentException If coords is null or numCoords < 1.
     */
    static public boolean project(double[] coords, int numCoords, int from, int to) {
        // The public overloads share this contract: false on lookup or projection failure, logged
        // at WARNING with the stack trace only when FINE is enabled.
        if (coords == null || numCoords < 1) throw new IllegalArgumentException("Invalid parameters.");
        PeCoordsys cs1 = null;
        PeCoordsys cs2 = null;
        try {
            cs1 = PeFactory.coordsys(from);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + from, e);
            else logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + from + "\n\t" + e);
            return false;
        }
        try {
            cs2 = PeFactory.coordsys(to);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + to, e);
            else logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + to + "\n\t" + e);
            return false;
        }
        if (cs1 == null || cs2 == null) {
            logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + (cs1 == null ? from : to));
            return false;
        }
        // coords is changed step by step, so a projection failure can leave it partly transformed
        // even though false is returned.
        try {
            project(coords, numCoords, cs1, cs2);
        } catch (PeProjectionException e) {
            if (logger.isLoggable(Level.FINE))
                logger.log(Level.WARNING, "Cannot project between SRs.[FROM=" + from + ",TO=" + to + "]", e);
            else logger.log(Level.WARNING, "Cannot project between SRs.[FROM=" + from + ",TO=" + to + "]\n\t" + e);
            return false;
        }
        return true;
    }


    /**
     * Project the coordinates between two spatial references specified.
     * Note: This function replaces the content of coords array with projected coordinates ..
     * <p>
     * from WKT  - spatial reference associated with the coords.
     * to   WKID - spatial reference to be associated with the coords.
     *
     * @param coords    ordinates of points to be transformed. array size should be 2xnumPoints.
     * @param numCoords # of points. [i.e. 1/2 of coords.length]
     * @param from      WKT of the spatial reference [PeCoordsys].
     * @param to        WKID of the spatial reference [PeCoordsys].
     * @return boolean true if projection is successful; false otherwise.
     * @throws IllegalArgumentException If coords is null or numCoords < 1.
     */
    static public boolean project(double[] coords, int numCoords, String from, int to) {
        if (coords == null || numCoords < 1) throw new IllegalArgumentException("Invalid parameters.");
        if (from == null) return false;
        PeCoordsys cs1 = null;
        PeCoordsys cs2 = null;
        try {
            cs1 = PeCoordsys.fromString(from);
        } catch (PeProjectionException e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + from, e);
            else logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + from + "\n\t" + e);
            return false;
        }
        try {
            cs2 = PeFactory.coordsys(to);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + to, e);
            else logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + to + "\n\t" + e);
            return false;
        }
        try {
            project(coords, numCoords, cs1, cs2);
        } catch (PeProjectionException e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.WARNING, "Cannot project between SRs.[FROM=" + from + ",TO=" + to + "]", e);
            else logger.log(Level.WARNING, "Cannot project between SRs.[FROM=" + from + ",TO=" + to + "]\n\t" + e);
            return false;
        }
        return true;
    }


    /**
     * Project the coordinates between two spatial references specified.
     * Note: This function replaces the content of coords array with projected coordinates ..
     * <p>
     * from WKT - spatial reference associated with the coords.
     * to   WKT - spatial reference to be associated with the coords.
     *
     * @param coords    ordinates of points to be transformed. array size should be 2xnumPoints.
     * @param numCoords # of points. [i.e. 1/2 of coords.length]
     * @param from      WKT of the spatial reference [PeCoordsys].
     * @param to        WKT of the spatial reference [PeCoordsys].
     * @return boolean true if projection is successful; false otherwise.
     * @throws IllegalArgumentException If coords is null or numCoords < 1.
     */
    static public boolean project(double[] coords, int numCoords, String from, String to) {
        if (coords == null || numCoords < 1) throw new IllegalArgumentException("Invalid parameters.");
        if (from == null || to == null) return false;
        PeCoordsys cs1 = null;
        PeCoordsys cs2 = null;
        try {
            cs1 = PeCoordsys.fromString(from);
        } catch (PeProjectionException e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + from, e);
            else logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + from + "\n\t" + e);
            return false;
        }
        try {
            cs2 = PeCoordsys.fromString(to);
        } catch (PeProjectionException e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + to, e);
            else logger.log(Level.WARNING, "Cannot find PeCoordsys object for SR:" + to + "\n\t" + e);
            return false;
        }
        try {
            project(coords, numCoords, cs1, cs2);
        } catch (PeProjectionException e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.WARNING, "Cannot project between SRs.[FROM=" + from + ",TO=" + to + "]", e);
            else logger.log(Level.WARNING, "Cannot project between SRs.[FROM=" + from + ",TO=" + to + "]\n\t" + e);
            return false;
        }
        return true;
    }

    /**
     * Project the coordinates between two spatial references specified.
     * The coords array is updated in place.
     *
     * @param coords    ordinates of points to be transformed.
     * @param numCoords # of points. [i.e. 1/2 of coords.length]
     * @param cs1       Spatial Reference [PeCoordsys].
     * @param cs2       Spatial Reference [PeCoordsys] to convert to.
     * @throws PeProjectionException If cannot project coordinates
     *                               between the spatial refernecs specified.
     */
    static private void project(double[] coords, int numCoords, PeCoordsys cs1, PeCoordsys cs2) throws PeProjectionException {
        // Equal systems return early, leaving coords as given.
        if (cs1.isEqual(cs2)) {
            if (logger.isLoggable(Level.FINER)) logger.finer("Same CSs. No projection required. [" + cs1 + " ### " + cs2 + "]");
            return;
        }
        PeGeogcs g1 = (cs1 instanceof PeGeogcs) ? (PeGeogcs) cs1 : null;
        PeGeogcs g2 = (cs2 instanceof PeGeogcs) ? (PeGeogcs) cs2 : null;
        PeProjcs p1 = (cs1 instanceof PeProjcs) ? (PeProjcs) cs1 : null;
        PeProjcs p2 = (cs2 instanceof PeProjcs) ? (PeProjcs) cs2 : null;
        // Order matters: projected coordinates are first unprojected to their own GCS, the datum
        // shift runs between geographic systems, and only then is the target projection applied.
        // If either side is neither geographic nor projected, no branch matches and coords is left
        // as given.
        if (g1 != null && g2 != null) {
            // two different geographic coordinate systems: only a GCS transformation is needed
            projectGCS(coords, numCoords, g1, g2);
        } else if (g1 != null && p2 != null) {
            projectGCS(coords, numCoords, g1, p2.getGeogcs());
            PeCSTransformations.geogToProj(p2, numCoords, coords);
        } else if (p1 != null && g2 != null) {
            PeCSTransformations.projToGeog(p1, numCoords, coords);
            projectGCS(coords, numCoords, p1.getGeogcs(), g2);
        } else if (p1 != null && p2 != null) {
            PeCSTransformations.projToGeog(p1, numCoords, coords);
            projectGCS(coords, numCoords, p1.getGeogcs(), p2.getGeogcs());
            PeCSTransformations.geogToProj(p2, numCoords, coords);
        }
    }

    static private void projectGCS(double[] coords, int numCoords, PeGeogcs gcs1, PeGeogcs gcs2) throws PeProjectionException {
        if (gcs1.isEqual(gcs2)) {
            if (logger.isLoggable(Level.FINER)) logger.finer("Same GCSs. No transformation required. [" + gcs1 + " ### " + gcs2 + "]");
            return;
        }
        String key = gcs1.getName() + gcs2.getName();
        PeGeogtran gt = geogTrans.get(key);
        if (gt == null) {
            // When no transformation exists, the datum shift is skipped without an error, so the
            // public project methods still return true and coords lacks the shift.
            if (notAvailTrans.contains(key)) return;
            gt = findGeogTran(gcs1, gcs2);
            if (gt == null) {
                if (logger.isLoggable(Level.FINER)) logger.finer("GCS Trans not found. [" + gcs1 + " ### " + gcs2 + "]");
                notAvailTrans.add(key);
            } else {
                if (logger.isLoggable(Level.FINER)) logger.finer("GCS Trans (" + gt + ") found. [" + gcs1 + " ### " + gcs2 + "]");
                geogTrans.put(key, gt);
            }
        }
        if (gt != null) {
            // A transformation found in reverse, from gcs2 to gcs1, is applied in its inverse
            // direction.
            if (gcs1.isEqual(gt.getGeogcs1())) PeGTTransformations.geog1ToGeog2(gt, numCoords, coords, null);
            else PeGTTransformations.geog2ToGeog1(gt, numCoords, coords, null);
        }
    }

    /**
     * Find PeGeogtran for two geographic coordinate systems (GCSs) specified.
     *
     * @param gcs1 Geographic Coordinate System 1
     * @param gcs2 Geographic Coordinate System 2
     * @return PegGeogtran Geographic Transformation matching the GCSs specified. <BR>
     * null if the GCSs don't match any PeGeogtran.
     */
    static private PeGeogtran findGeogTran(PeGeogcs gcs1, PeGeogcs gcs2) throws PeProjectionException {
        int[] codes = PeFactoryCodelist.geogtran(new PeInteger());
        PeGeogtran imatch = null;
        for (int i = 0; i < codes.length; i++) {
            PeGeogtran gt = PeFactory.geogtran(codes[i]);
            if (gt != null) {
                // An exact-direction match is returned at once, and the first reverse match is
                // kept only as a fallback. Every listed code is loaded, so projectGCS caches the
                // outcome.
                if (gt.getGeogcs1().isEqual(gcs1) && gt.getGeogcs2().isEqual(gcs2)) return gt;
                else if (imatch == null && gt.getGeogcs1().isEqual(gcs2) && gt.getGeogcs2().isEqual(gcs1)) imatch = gt;
            }
        }
        return imatch;
    }

    /**
     * Get the spatial reference type ("gcs" or "pcs") for specified spatial reference.
     * @param spatialReference
     * @return String
     */
    static public String getSpatialReferenceType(JSONObject spatialReference){
        try{
            if(spatialReference==null) return null;
            // wkid takes precedence over wkt when both are present, and optInt gives 0 for a
            // non-numeric wkid.
            if(spatialReference.has("wkid")){
                PeCoordsys coordsys = PeFactory.coordsys(spatialReference.optInt("wkid"));
                if(coordsys instanceof PeGeogcs){
                    return "gcs";
                }else if(coordsys instanceof PeProjcs){
                    return "pcs";
                }else{
                    return "unknown";
                }
            }else if(spatialReference.has("wkt")){
                PeCoordsys pobj = PeCoordsys.fromString(spatialReference.optString("wkt"));
                if(pobj instanceof PeGeogcs){
                    return "gcs";
                }else if(pobj instanceof PeProjcs){
                    return "pcs";
                }else{
                    return "unknown";
                }
            }
        }catch(Exception ignore){
        }
        // Reached when neither key is present or the lookup failed.
        return null;
    }
}
