// Stand-in for a coordinate system of the projection engine (hands on to proj4j) (com.esri.sde.sdk.pe.engine.PeCoordsys, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * Wraps a proj4j coordinate reference system together with the number it was asked for, and `of`
 * maps 102100 and 102113 to EPSG 3857. It builds a `PeGeogcs` when proj4j gives a
 * longitude/latitude projection, else a `PeProjcs`; `isEqual` compares the proj4j parameter
 * strings.
 */
public abstract class PeCoordsys {
    protected final CoordinateReferenceSystem crs;
    protected final int code;
    protected PeCoordsys(CoordinateReferenceSystem crs, int code) { this.crs = crs; this.code = code; }
    public CoordinateReferenceSystem getCRS() { return crs; }
    public int getCode() { return code; }
    public String getName() { return crs.getName(); }
    public boolean isEqual(PeCoordsys other) { return other != null && crs.getParameterString().equals(other.crs.getParameterString()); }

    static PeCoordsys of(int wkid) throws PeProjectionException {
        int code = wkid == 102100 || wkid == 102113 ? 3857 : wkid;
        try {
            CoordinateReferenceSystem c = new CRSFactory().createFromName("EPSG:" + code);
            return c.getProjection() instanceof org.locationtech.proj4j.proj.LongLatProjection ? new PeGeogcs(c, wkid) : new PeProjcs(c, wkid);
        } catch (RuntimeException e) { throw new PeProjectionException("Unknown coordinate system " + wkid, e); }
    }
    /** WKT is read by its last AUTHORITY["EPSG",code] (or a wkid number); other WKT is refused. */
    public static PeCoordsys fromString(String wkt) throws PeProjectionException {
        if (wkt == null) throw new PeProjectionException("No coordinate system text.");
        if (wkt.trim().matches("\\d+")) return of(Integer.parseInt(wkt.trim()));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)").matcher(wkt);
        String last = null; while (m.find()) last = m.group(1);
        if (last == null) throw new PeProjectionException("Coordinate system text without an EPSG code is not read by this stand-in.");
        return of(Integer.parseInt(last));
    }
}
