/*
 * Builds cache paths and tile geometry from a cache's tile info. The base, exploded, compact and
 * placeholder paths share one Lnn level-folder scheme. The geometry helpers turn extents into tile
 * row and column ranges and tile indexes into envelopes, and they pick levels of detail. Tile size
 * in map units is the pixel count times the level's resolution.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.util.SRTransformations;

import java.util.ArrayList;
import java.util.List;

public class TileUtils {

	/**
	 * Level 5, row 26, column 255 and png give basePath/L05/R0000001a/C000000ff.png; levels from
	 * 10 up are written as they are, and a null extension leaves a bare trailing dot.
	 */
	public static String getExplodedPath(String basePath, int level, long row, long col, String tileImageExtension) {
		StringBuilder sb = new StringBuilder(basePath);
		sb.append("/").append("L").append((level < 10) ? ("0" + level) : level).append("/");
		sb.append("R").append(toFixedSizeHexString(row, 8)).append("/");
		sb.append("C").append(toFixedSizeHexString(col, 8)).append(".");
		//the '.' is always appended; the extension only when given.
		if (tileImageExtension != null) {
			sb.append(tileImageExtension);
		}
		return sb.toString();
	}

	public static String getCompactPath(String basePath, int level, long rowOffset, long colOffset) {
		return getCompactPath(basePath, level, rowOffset, colOffset, null);
	}

	/**
	 * Offsets get four hex digits in one name, e.g. 128 and 0 give basePath/Lnn/R0080C0000; the
	 * extension is added only when it is non-empty.
	 */
	public static String getCompactPath(String basePath, int level, long rowOffset, long colOffset, String extension) {
		StringBuilder sb = new StringBuilder(basePath);
		sb.append("/").append("L").append((level < 10) ? ("0" + level) : level).append("/");
		sb.append("R").append(toFixedSizeHexString(rowOffset, 4)).append("C").append(toFixedSizeHexString(colOffset, 4));
		if(extension != null && extension.length() > 0) {
			sb.append(".").append(extension);
		}
		return sb.toString();
	}

	public static List<String> getBlankMissingCombinations(String basePath, int level, String tileImageExtension) {
		List<String> blankMissing = new ArrayList<String>();
		// Candidates are ordered level folder first, then base folder, each with blank before
		// missing.
		String lod = Integer.toString(level);
		//create the prefix path.
		String levelPrefix = basePath + "/L" + ((level < 10) ? ("0" + lod) : lod);
		//add L0xx/blank.EXT
		blankMissing.add(levelPrefix + "/blank." + tileImageExtension);
		//add L0xx/missing.EXT
		blankMissing.add(levelPrefix + "/missing." + tileImageExtension);
		//add /blank.EXT
		blankMissing.add((basePath + "/blank." + tileImageExtension));
		//add /missing.EXT
		blankMissing.add((basePath + "/missing." + tileImageExtension));
		return blankMissing;
	}

	/**
	 * cacheDir, map Layers and no layer give cacheDir/Layers/_alllayers; a null mapName drops that
	 * segment.
	 */
	public static String getBasePath(String physicalCacheDir, String mapName, String layer) {
		StringBuilder sb = new StringBuilder(physicalCacheDir).append("/");
		if(mapName != null) {
			sb.append(mapName).append("/");
		}
		return sb.append((layer == null) ? "_alllayers" : layer).toString();
	}

	/**
	 * Index n holds n zeros, enough to pad any hex string of at least one digit to eight.
	 */
	private static final String[] leftPad = new String[] {
				"",
				"0",
				"00",
				"000",
				"0000",
				"00000",
				"000000",
				"0000000"
			};
	/**
	 * Lowercase hex left-padded with zeros; a longer string, such as the 16 digits of a negative
	 * number, is kept whole, never cut.
	 */
	private static String toFixedSizeHexString(long number, int length) {
		String hex = Long.toHexString(number);
		String padding = (hex.length() > length) ? "" : leftPad[length - hex.length()];
		return new StringBuilder(length).append(padding).append(hex).toString();
	}

	public static int[][] getBoundaryTileCoords(JSONObject fullExtent, JSONObject tileCacheInfo,
			JSONObject lodInfo) {
		try {
			JSONObject origin = tileCacheInfo.optJSONObject("origin");
			double x = origin.optDouble("x"), y = origin.optDouble("y");

			int rows = tileCacheInfo.optInt("rows");
			int cols = tileCacheInfo.optInt("cols");

			if (lodInfo != null) {
				double resolution = lodInfo.optDouble("resolution");
				double tileMapW = cols * resolution;
				double tileMapH = rows * resolution;

				double exmin = fullExtent.optDouble("xmin");
				double eymin = fullExtent.optDouble("ymin");
				double exmax = fullExtent.optDouble("xmax");
				double eymax = fullExtent.optDouble("ymax");

				// Rows count down from origin y and columns right from origin x. With origin
				// (-100, 100), 256-pixel tiles at resolution 1 and an extent of x 300..700, y
				// -500..-100, this gives rows 0..2 and columns 1..3; negative results are clamped
				// to 0.
				int startRow =  (int)Math.floor((y-eymax)/tileMapH);
				int startCol =  (int)Math.floor((exmin-x)/tileMapW);
				int endRow =  (int)Math.floor((y-eymin)/tileMapH);
				int endCol =  (int)Math.floor((exmax-x)/tileMapW);

				return new int[][] {
					{ startRow < 0 ? 0 : startRow, startCol < 0 ? 0 : startCol },
					{endRow < 0 ? 0 : endRow, endCol < 0 ? 0 : endCol}
				};
			}
		} catch(Exception ignore) {
		}
		// Reached on a null lodInfo or any exception, such as a missing origin.
		return null;
	}

	public static JSONObject getTileEnvelope(int tileRow, int tileCol, JSONObject lod, JSONObject tci) {
		if(lod == null || tci == null) {
			return null;
		}

		JSONObject env = new JSONObject();

		double res = lod.getDouble("resolution");
		double tw = tci.getInt("cols") * res;
		double th = tci.getInt("rows") * res;

		JSONObject orig = (JSONObject) tci.get("origin");

		double ox = orig.getDouble("x");
		double oy = orig.getDouble("y");

		// Row 2, column 3 and 256-unit tiles give x from ox+768 to ox+1024 and y from oy-768 to
		// oy-512.
		env.put("xmin", ox + (tileCol * tw));
		env.put("ymax", oy - (tileRow * th));

		env.put("xmax", ox + ((tileCol+1) * tw));
		env.put("ymin", oy - ((tileRow+1) * th));
		env.put("spatialReference", tci.get("spatialReference"));
		SRTransformations.updateCoordSys(env);

		return env;
	}

	public static JSONObject getClosestLodInfo(JSONObject env, JSONObject tci) {
		if(tci == null || env == null || !tci.has("lods")) {
			return null;
		}
		
		JSONArray lods = (JSONArray)tci.get("lods");
		
		int count = (lods == null) ? 0: lods.length();
		
		if(count == 0) {
			return null;
		}

		JSONObject lod = null;
		//tile width in pixels
		int tw = tci.getInt("cols");

		double ew = Math.abs(
				env.getDouble("xmax") - env.getDouble("xmin")
			);

		//walk the lods while the diff keeps shrinking to find the closest one
		double diff = -1;
		for(int i=0; i<lods.length(); i++) {
			JSONObject curr = lods.getJSONObject(i);
			// With a width of 1000, 256-pixel tiles and resolutions 10, 5, 2, the differences are
			// 1560, 280 and 488, so the loop stops at the third entry and returns resolution 5.
			double currDiff = Math.abs(ew - (tw * curr.getDouble("resolution")));
			// The <= lets a tie move to the later level; the loop stops at the first growth, so it
			// returns the first local minimum in array order.
			if(diff < 0 || currDiff <= diff) {
				lod = curr;
				diff = currDiff;
			} else {
				break;
			}
		}
		return lod;
	}


	/**
	 * Returns the first lod whose level equals levelId, or null.
	 */
	public static JSONObject getLODInfoById(int levelId, JSONArray lods) {
		if(lods == null || lods.length() == 0) {
			return null;
		}

		for(int i=0; i<lods.length(); i++) {
			JSONObject lod = lods.getJSONObject(i);
			if(lod.getInt("level") == levelId) {
				return lod;
			}
		}
		return null;
	}

	public static TileCell getTileCell(TileGrid grid, int row, int col) {
		// A null grid gives a null cell instead of an exception.
		if(grid == null) return null;
		return grid.getCell(row, col);
	}
}
