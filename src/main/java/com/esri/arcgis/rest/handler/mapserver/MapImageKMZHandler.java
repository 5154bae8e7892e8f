/*
 * Builds a KMZ download for a map service. Cached services whose spatial reference passes
 * isRegionsSupported get a set of KML regions; other services get one image overlay from
 * rastersKMZ.jsp. mapImageKmz stores the service info and geographic extents on the request and
 * picks the path. getRegion picks the region's level and envelope, projects a non-geographic
 * envelope to wkid 4326, and builds tile cells for the requested tile and up to two deeper levels.
 * It also adds a tile grid for the next network-link level and renders regionsKMZ.jsp. The JSP
 * templates read every result from attributes set with rreq.set.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.RException;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.handler.util.SRTransformations;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handle a map image KMZ request.
 */
public class MapImageKMZHandler implements RHandler
{
	
	public void service(RRequest rreq) throws IOException, ServletException
	{
		String serviceName = rreq.getNamedToken("serviceName");
		mapImageKmz(rreq, serviceName);
	}
	

	private void mapImageKmz(RRequest rreq, String serviceName) throws ServletException, IOException
	{
		RUtil.logger().finest("In mapImage.kmz");

		MapServiceClient msclient = new MapServiceClient(serviceName);

		// double check if its a cached service and the sr is supported
		JSONObject serviceInfo = msclient.mapServiceResource();
		// These attributes are set before any branch, so both the regions template and the overlay
		// template can read them.
		rreq.set("serviceInfo", serviceInfo);
		rreq.set("geogInitExtent", msclient.getGeogInitialExtent());
		rreq.set("geogFullExtent", msclient.getGeogFullExtent());

		// "folder/Roads" becomes "folder_Roads.kmz".
		String fileName = serviceName.replace("/", "_") + ".kmz";
		String regReq = rreq.getNamedToken("regions");
		// A regions token marks an explicit region request; if regions are unsupported it gets a
		// 400 instead of falling back to the image overlay.
		if(!RUtil.isEmptyString(regReq))
		{
			// specific regions request; return region if supported
			if(msclient.isMapCached() && isRegionsSupported(serviceInfo))
			{
				getRegion(rreq, msclient, serviceInfo, serviceName);
			}
			else
			{
				// error; regions not supported
				rreq.getResponse().sendError(400, "KML Regions not supported for this service");
				// Nothing else may be written once the error has been sent.
				return;
			}
		}
		else if(msclient.isMapCached() && isRegionsSupported(serviceInfo))
		{
			// return regions for cached service with supported spatial reference
			getRegion(rreq, msclient, serviceInfo, serviceName);
		}
		else
		{
			// for other services, return image overlay
			ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/rastersKMZ.jsp"), fileName);
		}
	}

	private void getRegion(RRequest rreq, MapServiceClient msclient, JSONObject mi, String serviceName) throws ServletException, IOException
	{
		// These extents are in the service's own spatial reference, and the puts further down
		// modify them inside mi.
		JSONObject geoInitExtent = mi.getJSONObject("initialExtent");
		JSONObject geoFullExtent = mi.getJSONObject("fullExtent");

		// Insertion order is kept, so the requested tile comes first, followed by deeper levels
		// row by row.
		Map<int[], TileCell> cells = new LinkedHashMap<int[], TileCell>();

		// name to use in kml network link name and file name. If specific region is requested, this will be set below
		String rname = serviceName.replace(' ', '_').replace('/', '_');

		int[] coords = null;
		String regions = rreq.getNamedToken("regions");
		if(!RUtil.isEmptyString(regions))
		{
			String t = rreq.getNamedToken("kmlRegion");
			if(!RUtil.isEmptyString(t))
			{
				// strip of suffixes (e.g. .kml or .kmz)
				int dotIndex = t.indexOf(".");
				// "4-10-12.kmz" becomes "4-10-12".
				t = dotIndex < 0 ? t : t.substring(0, dotIndex);

				String[] cstr = t.split("-");
				// The token must be level-row-col: fewer than three parts throw
				// ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException;
				// "4-10-12" gives coords {4,10,12}.
				coords = new int[]{Integer.parseInt(cstr[0]), Integer.parseInt(cstr[1]), Integer.parseInt(cstr[2])};
				rname = t;
			}
		}

		rreq.set("regionName", rname);
		rreq.set("regionLevel", coords == null ? 0 : coords[0]);

		JSONObject tci = mi.getJSONObject("tileInfo");
		JSONArray lods = tci.getJSONArray("lods");

		JSONObject lod = null;
		JSONObject sp = mi.getJSONObject("spatialReference");
		JSONObject esr = null;

		// wkid is used before wkt when both are present.
		if(sp.has("wkid"))
		{
			esr = SRTransformations.getSpatialReference(sp.getInt("wkid"));
		}
		else if(sp.has("wkt"))
		{
			esr = SRTransformations.getSpatialReference(sp.getString("wkt"));
		}
		else
		{
			throw new RException("Unknown Spatial Reference");
		}

		// The looked-up description replaces the raw reference, and its "cs" field drives the
		// geographic checks below.
		geoFullExtent.put("spatialReference", esr);
		geoInitExtent.put("spatialReference", esr);

		if(coords == null)
		{
			// default region request
			JSONObject e = geoFullExtent;
			// Geographic services size the starting level from the full extent; projected ones use
			// the initial extent.
			if(esr != null && !esr.getString("cs").equalsIgnoreCase("gcs"))
			{
				e = geoInitExtent;
			}

			lod = TileUtils.getClosestLodInfo(TileCell.clipToHorizon(e), tci);
		}
		else
		{
			lod = TileUtils.getLODInfoById(coords[0], lods);
		}

		// A default request covers the horizon-clipped full extent; an explicit one covers the
		// tile at row coords[1] and column coords[2].
		JSONObject env = coords == null ? TileCell.clipToHorizon(geoFullExtent) : TileUtils.getTileEnvelope(coords[1], coords[2], lod, tci);
		JSONObject genv = env;

		if(esr != null && !esr.getString("cs").equalsIgnoreCase("gcs"))
		{
			double ecoords[] = {
					env.getDouble("xmin"), env.getDouble("ymin"),
					env.getDouble("xmax"), env.getDouble("ymax")
			};

			if(esr.has("wkt"))
			{
				// The projection writes its result back into ecoords, which are read afterwards as
				// xmin, ymin, xmax, ymax.
				SRTransformations.project(ecoords, 2, esr.getString("wkt"), 4326);
			}
			else
			{
				SRTransformations.project(ecoords, 2, esr.getInt("wkid"), 4326);
			}

			genv = new JSONObject();
			JSONObject gsr = new JSONObject();
			JSONObject sr = new JSONObject();
			sr.put("wkid", 4326);
			sr.put("cs", "pcs");
			gsr.put("spatialReference", sr);
			genv.put("xmin", ecoords[0]);
			genv.put("ymin", ecoords[1]);
			genv.put("xmax", ecoords[2]);
			genv.put("ymax", ecoords[3]);
		}

		// For geographic services the envelope is used unchanged.
		rreq.set("regionExtent", genv);
		rreq.set("rangeMultiplier", TileCell.getRangeMultiplier(esr));

		String altDir = null;

		String murl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq);

		// Tile links take the form base + "/tile/level/row/col", e.g. ".../tile/4/10/12".
		altDir = murl + "/tile";

		int rlevel = lod.getInt("level");
		int nllevel = rlevel;
		if(coords != null)
		{
			cells.put(coords, new TileCell(env, altDir + "/" + coords[0] + "/" + coords[1] + "/" + coords[2]));
			nllevel += 1;
			// With 3 the loop visits only rlevel+1 and rlevel+2: for rlevel 4 that is levels 5 and
			// 6, so nllevel becomes 7 when both exist.
			int drillLevels = 3;
			for(int level = rlevel + 1; level < rlevel + drillLevels; level++)
			{
				JSONObject golod = TileUtils.getLODInfoById(level, lods);
				if(golod == null)
				{
					// Stops at the deepest level of detail the tiling scheme defines.
					break;
				}

				TileGrid grid = TileGrid.createTileGrid(env, mi, null, null, level);
				if(grid == null)
				{
					break;
				}

				// Row and column bounds are inclusive.
				for(int row = grid.startRow; row <= grid.endRow; row++)
				{
					for(int col = grid.startCol; col <= grid.endCol; col++)
					{
						TileCell c = new TileCell(TileUtils.getTileEnvelope(row, col, golod, tci), altDir + "/" + level + "/" + row + "/" + col);
						cells.put(new int[] { level, row, col }, c);
					}
				}

				nllevel += 1;
			}

			rreq.set("tileCells", cells);
		}

		// The network-link grid sits one level past the last level with tiles; for a default
		// request nllevel equals rlevel. If that level is missing, no tileGrid attribute is set.
		JSONObject nllod = TileUtils.getLODInfoById(nllevel, lods);
		if(nllod != null)
		{
			TileGrid grid = TileGrid.createTileGrid(env, mi, null, null, nllod.getInt("level"));
			rreq.set("tileGrid", grid);
		}

		String fileName = serviceName.replace("/", "_") + ".kmz";
		ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/regionsKMZ.jsp"), fileName);
	}

	/**
	 * Returns true for geographic references, for the listed Mercator wkids, and for WKT with a
	 * Mercator projection; returns false when the spatial reference is missing or has neither key.
	 */
	private static boolean isRegionsSupported(JSONObject serviceInfo)
	{
		JSONObject spatialReference = serviceInfo.optJSONObject("spatialReference");
		if(spatialReference != null && (spatialReference.has("wkid") || spatialReference.has("wkt")))
		{
			if(spatialReference.has("wkid"))
			{
				// The unboxed value is what the == comparisons below test.
				Integer id = spatialReference.getInt("wkid");
				JSONObject coordsys = SRTransformations.getSpatialReference(id);

				if(coordsys.has("cs") && coordsys.get("cs").equals("gcs"))
				{
					return true;
				}

				return (
						id == 102100 || //ESRI WKID - mercator
								id == 3857 || // EPSG WKID - Web Mercator Auxiliary Sphere
								id == 102113 || // ESRI WKID - Web Mercator
								id == 54001 || id == 54002 || id == 54003 || id == 54004 || id == 54016 || id == 54017 || id == 54034 || // Projected Mercator
								id == 53001 || id == 53002 || id == 53003 || id == 53004 || id == 53016 || id == 53017 || id == 53034); //Projected Sphere Mercator
			}
			else if(spatialReference.has("wkt"))
			{
				String wkt = spatialReference.getString("wkt");
				JSONObject coordsys = SRTransformations.getSpatialReference(wkt);

				if(coordsys.has("cs") && coordsys.get("cs").equals("gcs"))
				{
					return true;
				}

				// (?is) allows any case and WKT spread over several lines; any projection name
				// that starts with Mercator qualifies, e.g. Mercator_Auxiliary_Sphere.
				return wkt != null && wkt.matches("(?is).*PROJECTION\\s*\\[\\s*\"Mercator[^\"]*\".*");
			}
		}

		return false;
	}
}
