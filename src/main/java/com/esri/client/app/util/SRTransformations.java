package com.esri.client.app.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.sde.sdk.pe.PeCSTransformations;
import com.esri.sde.sdk.pe.PeCoordinateSystem;
import com.esri.sde.sdk.pe.PeFactory;
import com.esri.sde.sdk.pe.PeGeogTransformations;
import com.esri.sde.sdk.pe.PeGeographicCS;
import com.esri.sde.sdk.pe.PeHorizon;
import com.esri.sde.sdk.pe.PeObject;
import com.esri.sde.sdk.pe.PeProjectedCS;
import com.esri.sde.sdk.pe.PeProjectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SRTransformations {

    private final static Logger logger = Logger.getLogger(SRTransformations.class.getName());
    /**
     * Found geographic transformations, keyed by the source GCS name followed by the target GCS
     * name.
     */
    private static Map<String, PeGeogTransformations> geogTrans =
            new HashMap<String, PeGeogTransformations>();
    /**
     * Keys of GCS pairs already searched without success, so the scan is not repeated.
     */
    private static List<String> notAvailTrans = new ArrayList<String>();
    /**
     * Horizon cache per WKID; an empty array marks a WKID with no usable horizon.
     */
    private static Map<Integer, double[]> horizons =
            new HashMap<Integer, double[]>();

    /**
     * Determines Spatial Reference Parameters {"wkid":<value>,
     * "cs"={"gcs"|"pcs"}} given Well Know ID.
     * @param wkid Input EPSG Code for Spatial Reference.
     * @return JSONObject with SR WKID/WKT and Coordinate System Type.
     */
    public static JSONObject getSpatialReference(int wkid) {
        // Any Throwable, including an unknown WKID, yields null rather than an exception.
        try {
            PeObject pobj = PeFactory.factory(wkid);
            JSONObject sr = new JSONObject();
            if (pobj instanceof PeGeographicCS) {
                sr.put("cs", "gcs");
            } else if (pobj instanceof PeProjectedCS) {
                sr.put("cs", "pcs");
            } else {
                // Coordinate systems that are neither geographic nor projected still get a "cs"
                // entry, so callers should not assume only "gcs" or "pcs".
                sr.put("cs", "uknown");
            }
            sr.put("wkid", wkid);
            return sr;
        } catch (Throwable ignore) {
            logger.log(Level.FINE,
                    "Cannot find PeCoordinateSystem object for SR:" + wkid, ignore);
        }
        return null;
    }

    /**
     * Update the "spatialReference" of the given JSON object with its
     * Coordinate System type, based on its WKID or Well Know Text.
     * @param ext JSON object that has the Spatial Reference to be updated.
     * @return JSONObject with updated "spatialReference".
     */
    public static JSONObject updateCoordSys(JSONObject ext) {
        // sr stays null when there is no "spatialReference", and that null is then written back
        // into ext. When the lookup below fails, the existing object is kept.
        JSONObject sr = null;
        if (ext.has("spatialReference")) {
            sr = (JSONObject) ext.get("spatialReference");
            // An existing "cs" leaves the object untouched. Otherwise it is replaced by a new
            // object holding only "cs" and the wkid or wkt, so any other fields are dropped.
            // "wkid" takes precedence over "wkt".
            if (!sr.has("cs")) {
                if (sr.has("wkid")) {
                    JSONObject found = getSpatialReference(new Integer(sr.getInt("wkid")));
                    sr = found != null ? found : sr;
                } else if (sr.has("wkt")) {
                    JSONObject found = getSpatialReference(sr.getString("wkt"));
                    sr = found != null ? found : sr;
                }
            }
        }
        return ext.put("spatialReference", sr);
    }

    /**
     * Determines Spatial Reference Parameters {"wkt":<value>,
     * "cs"={"gcs"|"pcs"}} given Well Know Text.
     * @param wkt Well Know Text of the Spatial Reference.
     * @return JSONObject with SR WKID/WKT and Coordinate System Type.
     */
    public static JSONObject getSpatialReference(String wkt) {
        // A WKT string that cannot be parsed, or any other Throwable, yields null.
        try {
            PeCoordinateSystem pobj = PeCoordinateSystem.fromString(wkt);
            JSONObject sr = new JSONObject();
            if (pobj instanceof PeGeographicCS) {
                sr.put("cs", "gcs");
            } else if (pobj instanceof PeProjectedCS) {
                sr.put("cs", "pcs");
            } else {
                sr.put("cs", "uknown");
            }
            sr.put("wkt", wkt);
            return sr;
        } catch (Throwable ignore) {
            /*Ignore*/
        }
        return null;
    }

    /**
     * Get the projected transformation horizon if the input
     * spatial reference WKID is a projected coordinate system.
     * @param wkid the WKID of the spatial reference.
     * @return horizon coordinate array in the coordinates of the given
     * spatial reference, or <code>null</code> if the request is for
     * a SR that is not a projected coordinate system or the there is an error
     * generating the SR horizon.
     */
    public static double[] getHorizon(int wkid) {
        // The cache has three states. A non-empty array is a hit. An empty array marks a WKID
        // whose horizon could not be built, so it returns null without retrying. A missing entry
        // means the WKID has not been tried yet. Non-projected WKIDs and thrown errors are never
        // cached, so they are looked up again on each call.
        double[] h = horizons.get(wkid);
        if (h != null && h.length > 0) {
            return h;
        } else if (h != null) {
            return null;
        }
        try {
            PeObject pobj = PeFactory.factory(wkid);
            if (pobj == null || !(pobj instanceof PeProjectedCS)) {
                return null;
            }
            PeHorizon[] ghs = ((PeProjectedCS) pobj).generateHorizon();
            if (ghs != null && ghs.length > 0) {
                h = ghs[0].getCoord();
                // The first generated horizon is taken as WGS 1984 (4326) lon/lat pairs and
                // projected in place into the target system. The second argument counts points, so
                // a 10-value array gives 5 points. If projecting fails, the empty marker is cached
                // instead.
                if (!project(h, h.length / 2, 4326, wkid)) {
                    h = new double[0];
                }
            } else {
                h = new double[0];
            }
            horizons.put(wkid, h);
            // Callers receive the cached array itself, so changing its contents changes what later
            // calls for the same WKID return.
            return h.length > 0 ? h : null;
        } catch (Throwable ignore) {
            /*Ignore*/
        }
        return null;
    }

    /**
     * Projects from a spatial reference to another.
     * @param coords The coordinate array in format - x0, y0, x1, y1,....
     * @param from The starting spatial ref WKID.
     * @param to The ending spatial ref WKID.
     * @return true if the coordinate array was updated, false otherwise.
     */
    public static boolean project(double[] coords, int numCoords,
            int from, int to) {
        if (coords == null || numCoords < 1) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        PeCoordinateSystem cs1 = null;
        PeCoordinateSystem cs2 = null;
        try {
            cs1 = (PeCoordinateSystem) PeFactory.factory(from);
        } catch (PeProjectionException pe) {
            // The stack trace is logged only when FINE is enabled; otherwise just the exception
            // text is appended.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + from, pe);
            } else {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + from+"\n\t"+pe);
            }
            return false;
        }
        try {
            cs2 = (PeCoordinateSystem) PeFactory.factory(to);
        } catch (PeProjectionException pe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + to, pe);
            } else {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + to+"\n\t"+pe);
            }
            return false;
        }
        try {
            project(coords, numCoords, cs1, cs2);
            return true;
        } catch (PeProjectionException pe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot project between SRs.[FROM=" + from + ",TO="
                        + to + "]", pe);
            } else {
                logger.log(Level.WARNING,
                        new StringBuilder().append(
                        "Cannot project between SRs.[FROM=").append(from).append(
                        ",TO=").append(to).append("]").append("\n\t").append(
                        pe).toString());
            }
            return false;
        }

    }

    /**
     * Projects from a spatial reference to another.
     * @param coords The coordinate array in format - x0, y0, x1, y1,....
     * @param from The starting spatial ref WKT.
     * @param to The ending spatial ref WKID.
     * @return true if the coordinate array was updated, false otherwise.
     */
    public static boolean project(double[] coords, int numCoords,
            String from, int to) {
        if (coords == null || numCoords < 1) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        // A null WKT returns false rather than throwing, unlike a null array.
        if (from == null) {
            return false;
        }
        PeCoordinateSystem cs1 = null;
        PeCoordinateSystem cs2 = null;
        try {
            cs1 = PeCoordinateSystem.fromString(from);
        } catch (PeProjectionException pe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + from, pe);
            } else {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + from+"\n\t"+pe);
            }
            return false;
        }
        try {
            cs2 = (PeCoordinateSystem) PeFactory.factory(to);
        } catch (PeProjectionException pe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + to, pe);
            } else {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + to+"\n\t"+pe);
            }
            return false;
        }
        try {
            project(coords, numCoords, cs1, cs2);
            return true;
        } catch (PeProjectionException pe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot project between SRs.[FROM=" + from + ",TO="
                        + to + "]", pe);
            } else {
                logger.log(Level.WARNING,
                        new StringBuilder().append(
                        "Cannot project between SRs.[FROM=").append(from).append(
                        ",TO=").append(to).append("]").append("\n\t").append(
                        pe).toString());
            }
            return false;
        }

    }

    /**
     * Projects from a spatial reference to another.
     * @param coords The coordinate array in format - x0, y0, x1, y1,....
     * @param from The starting spatial ref WKT.
     * @param to The ending spatial ref WKT.
     * @return true if the coordinate array was updated, false otherwise.
     */
    public static boolean project(double[] coords, int numCoords,
            String from, String to) {
        if (coords == null || numCoords < 1) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        if (from == null || to == null) {
            return false;
        }
        PeCoordinateSystem cs1 = null;
        PeCoordinateSystem cs2 = null;
        try {
            cs1 = PeCoordinateSystem.fromString(from);
        } catch (PeProjectionException pe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + from, pe);
            } else {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + from+"\n\t"+pe);
            }
            return false;
        }
        try {
            cs2 = PeCoordinateSystem.fromString(to);
        } catch (PeProjectionException pe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + to, pe);
            } else {
                logger.log(Level.WARNING,
                        "Cannot find PeCoordinateSystem object for SR:"
                        + to+"\n\t"+pe);
            }
            return false;
        }
        try {
            project(coords, numCoords, cs1, cs2);
            return true;
        } catch (PeProjectionException pe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.WARNING,
                        "Cannot project between SRs.[FROM=" + from + ",TO="
                        + to + "]", pe);
            } else {
                logger.log(Level.WARNING,
                        new StringBuilder().append(
                        "Cannot project between SRs.[FROM=").append(from).append(
                        ",TO=").append(to).append("]").append("\n\t").append(
                        pe).toString());
            }
            return false;
        }

    }

    /**
     * Converts coords in place, always passing through geographic coordinates: a projected system
     * is unprojected to its own GCS, datum-shifted, then projected. Any other pairing of
     * coordinate system types falls through and leaves coords unchanged.
     */
    private static void project(double[] coords, int numCoords,
            PeCoordinateSystem cs1, PeCoordinateSystem cs2)
            throws PeProjectionException {
        if (cs1.isEqual(cs2)) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Same CSs. No projection required. ["
                        + cs1 + " ### " + cs2 + "]");
            }
            return; //same coordinate systems
        }
        PeGeographicCS g1 = cs1 instanceof PeGeographicCS ? (PeGeographicCS) cs1
                : null;
        PeGeographicCS g2 = cs2 instanceof PeGeographicCS ? (PeGeographicCS) cs2
                : null;
        PeProjectedCS p1 = cs1 instanceof PeProjectedCS ? (PeProjectedCS) cs1
                : null;
        PeProjectedCS p2 = cs2 instanceof PeProjectedCS ? (PeProjectedCS) cs2
                : null;
        if (g1 != null && g2 != null) {   // GCS 1 to GCS 2 transformation
            projectGCS(coords, numCoords, g1, g2);
            return;
        }
        if (g1 != null && p2 != null) {  // GCS 1 to PCS 2 transformation
            projectGCS(coords, numCoords, g1, p2.getGeogCoordSys());
            PeCSTransformations.geogToProj(p2, numCoords, coords);
            return;
        }
        if (p1 != null && g2 != null) {  // PCS 1 to GCS 2 transformation
            PeCSTransformations.projToGeog(p1, numCoords, coords);
            projectGCS(coords, numCoords, p1.getGeogCoordSys(), g2);
            return;
        }
        if (p1 != null && p2 != null) { // PCS 1 to PCS 2 transformation
            // Each step overwrites coords, so if a later step throws, the array is left partly
            // converted even though the caller returns false.
            PeCSTransformations.projToGeog(p1, numCoords, coords);
            projectGCS(coords, numCoords, p1.getGeogCoordSys(),
                    p2.getGeogCoordSys());
            PeCSTransformations.geogToProj(p2, numCoords, coords);
            return;
        }
    }

    private static void projectGCS(double[] coords, int numCoords,
            PeGeographicCS gcs1, PeGeographicCS gcs2)
            throws PeProjectionException {

        if (gcs1.isEqual(gcs2)) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Same GCSs. No transformation required."
                        + " [" + gcs1 + " ### " + gcs2 + "]");
            }
            return;
        }
        // The key is order-dependent, so A to B and B to A are cached separately even when both
        // use the same transformation.
        String key = gcs1.getName() + gcs2.getName();
        PeGeogTransformations gt = geogTrans.get(key);
        if (gt == null) {
            // Known misses return at once, because a lookup scans every transformation code. When
            // no transformation exists, the coordinates are left unchanged and the public project
            // methods still report true.
            if (notAvailTrans.contains(key)) {
                return;
            }
            gt = findGeogTran(gcs1, gcs2);
            if (gt == null) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("GCS Trans not found."
                            + " [" + gcs1 + " ### " + gcs2 + "]");
                }
                notAvailTrans.add(key);
            } else {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("GCS Trans (" + gt + ") found."
                            + " [" + gcs1 + " ### " + gcs2 + "]");
                }
                geogTrans.put(key, gt);
            }
        }
        if (gt != null) {
            // The cached transformation may run in the reverse direction (see findGeogTran), so
            // the direction is chosen by which end matches gcs1.
            if (gcs1.isEqual(gt.getGeogCS1())) {
                PeCSTransformations.geog1ToGeog2(gt, numCoords, coords, null);
            } else {
                PeCSTransformations.geog2ToGeog1(gt, numCoords, coords, null);
            }
        }
    }

    /**
     * Scans every known geographic transformation. An exact direction match returns immediately;
     * otherwise the first transformation defined in the reverse direction is returned. Returns
     * null when neither exists.
     */
    private static PeGeogTransformations findGeogTran(PeGeographicCS gcs1,
            PeGeographicCS gcs2) throws PeProjectionException {
        int[] codes = PeFactory.geogtranCodelist();
        PeGeogTransformations imatch = null;
        for (int i = 0; i < codes.length; i++) {
            PeGeogTransformations gt = PeFactory.geogtran(codes[i]);
            if (gt != null) {
                if (gt.getGeogCS1().isEqual(gcs1) && gt.getGeogCS2().isEqual(gcs2)) {
                    return gt; //perfect match!
                }
                if (imatch == null && gt.getGeogCS1().isEqual(gcs2) &&
                        gt.getGeogCS2().isEqual(gcs1)) {
                    imatch = gt;
                }
            }
        }
        return imatch;
    }
}
