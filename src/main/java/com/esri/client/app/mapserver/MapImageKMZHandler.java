/*
 * Builds a KMZ download for a map service. mapImageKmz stores the service info and geographic
 * extents on the request. For a cached service whose spatial reference isRegionsSupported accepts,
 * it then delegates to getRegion; otherwise it renders a raster KMZ from a JSP. getRegion works
 * out a region's extent and level of detail and converts the extent to wkid 4326 when the
 * reference is projected. It collects tile cells for a requested tile and up to two finer levels,
 * stores everything as request attributes, and renders regionsKMZ.jsp.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.app.util.SRTransformations;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;

public class MapImageKMZHandler implements RHandler{

	public void service(RRequest rreq) throws IOException, ServletException{

		String serviceName = rreq.getNamedToken("serviceName");

		mapImageKmz(rreq, serviceName);
	}


	
	private void mapImageKmz(final RRequest rreq, final String serviceName) throws ServletException, IOException{
		
		RUtil.logger().finest("In mapImage.kmz");
		
		final MapServiceClient msclient = new MapServiceClient(serviceName);
		JSONObject serviceInfo = msclient.mapServiceResource();
		// These attributes are read by whichever KMZ JSP renders the response.
		rreq.set("serviceInfo", serviceInfo);
		rreq.set("geogInitExtent", msclient.getGeogInitialExtent());
		rreq.set("geogFullExtent", msclient.getGeogFullExtent());
		
		// For example, a service named folder/map downloads as folder_map.kmz.
		String fileName = serviceName.replace("/", "_") + ".kmz";

		String regReq = rreq.getNamedToken("regions");

		// An explicit regions request on an unsupported service gets a 400 instead of falling back
		// to the raster KMZ.
		if(!RUtil.isEmptyString(regReq)){
			if (msclient.isMapCached() && isRegionsSupported(serviceInfo)){
				getRegion(rreq, msclient, serviceInfo, serviceName);
			}else{
				rreq.getResponse().sendError(400, "KML Regions not supported for this service");

			}
		}else{
			// Without a regions token, supported cached services still get the regions document
			// and all others get the raster KMZ.
			if (msclient.isMapCached() && isRegionsSupported(serviceInfo)){
				getRegion(rreq, msclient, serviceInfo, serviceName);
			}else
				ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/rastersKMZ.jsp"), fileName);
		}	

	}

	
	
	private void getRegion(RRequest rreq, MapServiceClient msclient, JSONObject mi, String serviceName) 
			throws ServletException, IOException {
		JSONObject geoInitExtent = mi.getJSONObject("initialExtent");
		JSONObject geoFullExtent = mi.getJSONObject("fullExtent");

		// Insertion order keeps the requested tile first, followed by finer levels in order. Array
		// keys compare by identity, so each put adds an entry and never replaces one.
		Map<int[], TileCell> cells = new LinkedHashMap<int[], TileCell>();

		// Default region name, e.g. "My Maps/Roads" becomes "My_Maps_Roads".
		String rname = serviceName.replace(' ', '_').replace('/', '_');
		int[] coords = null;
		String regions = rreq.getNamedToken("regions");
		if (!RUtil.isEmptyString(regions)){
			String t = rreq.getNamedToken("kmlRegion");
			if (!RUtil.isEmptyString(t)){
				// The token is level-row-col with an optional extension, e.g. "5-10-12.kmz"
				// becomes "5-10-12" and coords {5,10,12}, which is also used as the region name. A
				// token with fewer than three dash-separated parts throws.
				int dotIndex = t.indexOf(".");
				t = dotIndex < 0?t:t.substring(0, dotIndex);
				String[] cstr = t.split("-");
				coords = new int[3];
				coords[0] = Integer.parseInt(cstr[0]);
				coords[1] = Integer.parseInt(cstr[1]);
				coords[2] = Integer.parseInt(cstr[2]);
				rname = t;
			}
		}

		rreq.set("regionName", rname);
		// Level 0 marks the top region, where no specific tile was requested.
		rreq.set("regionLevel", coords == null?0:coords[0]);

		JSONObject tci = mi.getJSONObject("tileInfo");
		JSONArray lods = tci.getJSONArray("lods");
		JSONObject lod = null;
		JSONObject sp = mi.getJSONObject("spatialReference");

		JSONObject esr = null;

		// if spatial reference has key 'wkid'
		if(sp.has("wkid")){
			int wkid = sp.getInt("wkid");
			esr = SRTransformations.getSpatialReference(wkid);
		}else if(sp.has("wkt")){
			esr = SRTransformations.getSpatialReference(sp.getString("wkt"));
		}else{
			throw new RException("Unknown Spatial Reference");
		}

		geoFullExtent.put("spatialReference", esr);
		geoInitExtent.put("spatialReference", esr);
		if (coords == null){
			//get the closest lod.
			JSONObject e = geoFullExtent;
			// A geographic reference picks the closest LOD from the full extent, and a projected
			// one from the initial extent, both clipped to the horizon.
			if (esr != null && !esr.getString("cs").equals("gcs")){
				e = geoInitExtent;
			}
			lod = TileUtils.getClosestLodInfo(TileCell.clipToHorizon(e), tci);
		}else{
			//get the lod for the corresponding level.
			lod = TileUtils.getLODInfoById(coords[0], lods);
		}
		// The top region covers the clipped full extent; a requested tile covers its own envelope,
		// with coords[1] as row and coords[2] as column.
		JSONObject env = coords == null?TileCell.clipToHorizon(geoFullExtent):TileUtils.getTileEnvelope(coords[1], coords[2], lod, tci);
		//convert env to 4326
		JSONObject genv = env;
		// For projected references, the two corner points (four values, dimension 2) are projected
		// to 4326, with wkt preferred over wkid. Geographic envelopes are used as they are.
		if (esr != null && !esr.getString("cs").equals("gcs")){
			double[] ecoords = new double[4];
			ecoords[0] = env.getDouble("xmin");
			ecoords[1] = env.getDouble("ymin");
			ecoords[2] = env.getDouble("xmax");
			ecoords[3] = env.getDouble("ymax");
			if (esr.has("wkt")){
				SRTransformations.project(ecoords, 2, esr.getString("wkt"), 4326);					
			}else{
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
		rreq.set("regionExtent", genv);
		rreq.set("rangeMultiplier", TileCell.getRangeMultiplier(esr));
		// get tile map alt kml
		String altDir = null;
		// Tile URLs are this base plus /level/row/col, e.g. .../tile/5/10/12.
		String murl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq);
		altDir = murl + "/" + "tile";			

		// nllevel counts upward from the region's level through every level added below. The
		// tileGrid is built for the level after the last one filled.
		int rlevel = lod.getInt("level");
		int nllevel = rlevel;
		if (coords != null){
			cells.put(coords, new TileCell(env, altDir + "/" + coords[0] + "/" + coords[1] + "/" + coords[2]));
			nllevel++;
			// At most two finer levels are added: rlevel 5 gives levels 6 and 7, so nllevel ends
			// at 8. The loop stops early when a level has no LOD or grid.
			int drillLevels = 3;
			for(int level = rlevel + 1; level < rlevel + drillLevels; level++){
				JSONObject golod = TileUtils.getLODInfoById(level, lods);
				// TODO: Process function _NumPyramidLevels if available to determine the number of levels?? 
				if (golod == null) break;
				TileGrid grid = TileGrid.createTileGrid(env, mi, null, null, level);
				if (grid == null) break;

				for(int row = grid.startRow; row <= grid.endRow;row++){
					for(int col = grid.startCol; col <= grid.endCol; col++){
						// Adds every tile of the grid covering the envelope at this level, keyed
						// by level, row and column.
						TileCell c = new TileCell(TileUtils.getTileEnvelope(row, col, golod, tci), altDir + "/" + level + "/" + row + "/" + col);
						cells.put(new int[]{level,row,col}, c);
					}
				}
				nllevel++;
			}
			rreq.set("tileCells", cells);
		}
		// With no tile requested, nllevel equals rlevel, so the grid is at the closest LOD itself.
		// If no LOD exists for that level, no tileGrid attribute is set.
		JSONObject nllod = TileUtils.getLODInfoById(nllevel, lods);
		if (nllod != null){
			TileGrid grid = TileGrid.createTileGrid(env, mi, null, null, nllod.getInt("level"));
			rreq.set("tileGrid", grid);
		}
		String fileName = serviceName.replace("/", "_") + ".kmz";
		ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/regionsKMZ.jsp"), fileName);
	}

	
	
	// KML Regions not supported if spatialReference in not Geographic or Mercator 
	private static boolean isRegionsSupported(JSONObject serviceInfo) {
		// A missing spatial reference, or one with neither wkid nor wkt, is unsupported.
		JSONObject spatialReference = serviceInfo.optJSONObject("spatialReference");
		if( spatialReference == null || !(spatialReference.has("wkid") || spatialReference.has("wkt")))
			return false;
		if (spatialReference.has("wkid")){
			Integer id = spatialReference.getInt("wkid");
			JSONObject coordsys = SRTransformations.getSpatialReference(id.intValue());
			// A geographic coordinate system is always accepted.
			if (coordsys.has("cs") && coordsys.get("cs").equals("gcs")){
				return true;	
			}
			// Any other wkid qualifies only if it appears in this fixed list.
			return id == 102100 || id == 3857 || id == 102113 || id == 54001 || id == 54002 || id == 54003 
					|| id == 54004 || id == 54016 || id == 54017 || id == 54034 || id == 53001 
					|| id == 53002 || id == 53003 || id == 53004 || id == 53016 || id == 53017 
					|| id == 53034;
		}else if(spatialReference.has("wkt")){
			String wkt = spatialReference.getString("wkt");
			JSONObject coordsys = SRTransformations.getSpatialReference(wkt);
			if (coordsys.has("cs") && coordsys.get("cs").equals("gcs")){
				return true;	
			}
			// TODO: Need to validate by checking all latitude, longitude poles
			if (wkt != null && wkt.toLowerCase().contains("mercator")){
				return true;
			}
		}
		return false;
	}
}
