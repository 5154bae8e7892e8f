package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.rest.handler.util.SRTransformations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal class containing utility methods to handle different aspects of tile caching. These methods can find:
 * <ol>
 * <li>a tile grid or the tiles contained in the tile grid.</li>
 * <li>the envelope (bounding x/y coordinates) of a single tile.</li>
 * <li>the receptive LOD for a tile.</li>
 * <li>the range (i.e. row and column indexes) of the tiles required to generate a complete grid for a given spatial extent.</li>
 * <li>the appropriate blank/missing tile for a level.</li>
 * </ol>
 */
public class TileUtils {

	/**
	 * exlodes the tile path specifed by the parameters
	 * @param basePath The path of the cached folder
	 * @param level The level of the tile
	 * @param row The row of the tile
	 * @param col The column of the tile
	 * @param tileImageExtension The image format of the tile
	 * @return The exploded cache tile path
	 */
	public static String getExplodedPath( String basePath, int level, long row, long col, String tileImageExtension  ) {
		// Levels below 10 are padded to two digits, and row and column become eight hex digits.
		// For example, level 3, row 10, col 255 and "png" give basePath +
		// "/L03/R0000000a/C000000ff.png". A null extension leaves the trailing dot.
		StringBuilder sb = new StringBuilder(basePath);
		
		sb.append("/").append("L").append( level < 10 ? "0" + level : level ).append("/");
		sb.append("R").append( toFixedSizeHexString( row, 8 ) ).append("/");
		sb.append("C").append( toFixedSizeHexString( col, 8 ) ).append(".");
		if ( tileImageExtension != null ) {
			sb.append( tileImageExtension );
		}

		return sb.toString();
	}

	/**
	 * Compacts the tile path
	 * @param basePath the path to the cached folder
	 * @param level the level of the tile
	 * @param rowOffset the row of the tile
	 * @param colOffset the column of the tile
	 * @return the compact cache tile path
	 */
	public static String getCompactPath( String basePath, int level, long rowOffset, long colOffset ) {
		return getCompactPath( basePath, level, rowOffset, colOffset, null );
	}

	/**
	 * Compacts the tile path
	 * @param basePath the path to the cached folder
	 * @param level the level of the tile
	 * @param rowOffset the row of the tile
	 * @param colOffset the column of the tile
	 * @param  extension the extension of the image file
	 * @return the compact cache tile path
	 */
	public static String getCompactPath( String basePath, int level, long rowOffset, long colOffset, String extension  ) {
		// With a non-empty extension, row and column use eight hex digits; otherwise they use
		// four. For example, level 12, row 128, col 0 without an extension give basePath +
		// "/L12/R0080C0000".
		StringBuilder sb = new StringBuilder(basePath);
		sb.append("/").append("L").append( level < 10 ? "0" + level : level ).append("/");
		
		if ( extension != null && extension.length() > 0 ) {
			sb.append( "R" ).append( toFixedSizeHexString( rowOffset, 8 ) ).append( "C" ).append( toFixedSizeHexString( colOffset, 8 ) );
			sb.append(".").append(extension);
		} else {
			sb.append( "R" ).append( toFixedSizeHexString( rowOffset, 4 ) ).append( "C" ).append( toFixedSizeHexString( colOffset, 4 ) );
		}


		return sb.toString();
	}

	/**
	 * Gets possible paths for a level defined missing tile.
	 * @param basePath the path to the cached folder
	 * @param level the level of the tile
	 * @param tileImageExtension the extension of the image file
	 * @return the paths of possible missing tile images
	 */
	public static List<String> getBlankMissingCombinations( String basePath, int level, String tileImageExtension ) {
		// Order matters because getBlankMissingTile returns the first file that exists. The level
		// folder wins over the base path, and blank wins over missing.
		List<String> blankMissing = new ArrayList<String>();

		String lod =  Integer.toString(level);
		String levelPrefix = basePath + "/L" + ( level < 10 ? "0" + lod : lod);


		blankMissing.add( levelPrefix + "/blank." + tileImageExtension );
		blankMissing.add( levelPrefix + "/missing." + tileImageExtension );
		blankMissing.add( basePath + "/blank." + tileImageExtension );
		blankMissing.add( basePath + "/missing." + tileImageExtension );

		return blankMissing;
	}

	/**
	 * Gets the path to the cached image folder
	 * @param physicalCacheDir The path to the cache directory
	 * @param mapName the name of the map
	 * @param layer the name of the layer, or <em>null</em> for all layers
	 * @return Path to the image folder
	 */
	public static String getBasePath( String physicalCacheDir, String mapName, String layer ) {
		// A null mapName drops that segment, and a null layer becomes "_alllayers". For example,
		// "/cache", "m", null give "/cache/m/_alllayers".
		StringBuilder sb = new StringBuilder(physicalCacheDir).append("/");

		if ( mapName != null ) {
			sb.append(mapName).append("/");
		}

		return sb.append( layer == null ? "_alllayers" : layer ).toString();
	}

	/**
	 * The index is the number of zeros needed, so length must not exceed 8.
	 */
	private static final String[] leftPad = { "", "0", "00", "000", "0000", "00000", "000000", "0000000" };

	/**
	 * Hex digits beyond length are kept, not cut. Negative numbers print as sixteen hex digits;
	 * for example, -1 gives "ffffffffffffffff".
	 */
	private static String toFixedSizeHexString( long number, int length ) {
		String hex = Long.toHexString( number );
		String padding = hex.length() > length ? "" :leftPad[ length - hex.length() ];
		StringBuilder sb = new StringBuilder(length);
		return sb.append(padding).append(hex).toString();
	}

	/**
	 * Gets the starting and ending row/columns for a given full extent and tile cache information.
	 * @param fullExtent JSON with the full extent of the current map
	 * @param tileCacheInfo JSON with tile cache information
	 * @param lodInfo JSON with LOD information
	 * @return the row/column indexes for the boundaries or <em>null</em> if an error occurs
	 */
	public static int[][] getBoundaryTileCoords( JSONObject fullExtent, JSONObject tileCacheInfo, JSONObject lodInfo ) {
		// Any exception, such as one from a missing origin, results in null.
		try {
			JSONObject origin = tileCacheInfo.optJSONObject("origin");
			double x = origin.optDouble("x");
			double y = origin.optDouble("y");

			int rows = tileCacheInfo.optInt("rows");
			int cols = tileCacheInfo.optInt("cols");

			if ( lodInfo == null ) {
				return null;
			}

			double resolution = lodInfo.optDouble("resolution");

			double tileMapW = cols * resolution;
			double tileMapH = rows * resolution;

			// A missing key gives NaN from optDouble, and the int casts below turn NaN into 0.
			double exmin = fullExtent.optDouble("xmin");
		    double eymin = fullExtent.optDouble("ymin");
			double exmax = fullExtent.optDouble("xmax");
			double eymax = fullExtent.optDouble("ymax");

			// Rows count downward from the origin's y, and columns count rightward from its x. For
			// example, origin y 1000, 256 rows at resolution 2 (tile height 512) and ymax 600 give
			// floor(400 / 512) = row 0.
			int startRow = (int)Math.floor( (y - eymax) / tileMapH );
			int startCol = (int)Math.floor( (exmin - x) / tileMapW );
			int endRow = (int)Math.floor( (y - eymin) / tileMapH );
			int endCol = (int)Math.floor( (exmax - x) / tileMapW );

			// Negative indexes are clamped to 0; no upper bound is applied here.
			return new int[][] {
				{ startRow < 0 ? 0 : startRow, startCol < 0 ? 0 : startCol },
				{ endRow < 0 ? 0 : endRow , endCol < 0 ? 0 : endCol }
			};

		} catch (Exception e) {}
		return null;
	}

	/**
	 * Determines the envelope for a given row and column tile.
	 * @param tileRow The row of the tile
	 * @param tileCol The column of the tile
	 * @param lod The current level
	 * @param tci The map service tile info
	 * @return a JSON object with the envelope, <em>null</em> if lod or tci is missing
	 */
	public static JSONObject getTileEnvelope( int tileRow, int tileCol, JSONObject lod, JSONObject tci ) {
		// Example: origin (0, 1000), resolution 2 and 256 by 256 tiles give tiles 512 units wide.
		// Row 1, col 2 then spans x 1024..1536 and y -24..488.
		if ( lod == null || tci == null ) {
			return null;
		}

		JSONObject env = new JSONObject();
		double res = lod.getDouble("resolution");
		double tw = tci.getInt("cols") * res;
		double th = tci.getInt("rows") * res;

		JSONObject orig = (JSONObject)tci.get("origin");
		double ox = orig.getDouble("x");
		double oy = orig.getDouble("y");

		env.put("xmin", ox + (tileCol * tw));
		env.put("ymax", oy - (tileRow * th));
		env.put("xmax", ox + ((tileCol+1) * tw));
		env.put("ymin", oy - ((tileRow+1) * th));

		env.put("spatialReference", tci.get("spatialReference"));
		SRTransformations.updateCoordSys( env );

		return env;
	}

	/**
	 * Gets the closest LOD for a specified extent.
	 * @param env The spatial extent
	 * @param tci The map service tile info object
	 * @return JSON defining the LOD
	 */
	public static JSONObject getClosestLodInfo( JSONObject env, JSONObject tci ) {
		// Compares the envelope width with each LOD's tile width, which is cols times resolution.
		if ( tci == null || env == null ) {
			return null;
		}
		if ( !tci.has("lods") ) {
			return null;
		}

		JSONArray lods = (JSONArray)tci.get("lods");
		int count = lods == null ? 0 : lods.length();
		if ( count == 0 ) {
			return null;
		}

		JSONObject lod = null;
		int tw = tci.getInt("cols");
		double ew = Math.abs( env.getDouble("xmax") - env.getDouble("xmin") );
		double diff = -1;

		for (int i = 0; i < lods.length(); i++) {
			JSONObject curr = lods.getJSONObject(i);
			double currDiff = Math.abs( ew - ((double)tw * curr.getDouble("resolution")) );

			// Stops at the first LOD whose difference grows, so the result is the closest only
			// when lods are ordered by resolution. On a tie the later LOD wins.
			if ( diff < 0 || currDiff <= diff ) {
				lod = curr;
				diff = currDiff;
			} else {
				break;
			}
		}
		return lod;
	}

	/**
	 * Given a level ID, the corresponding LOD is returned.
	 * @param levelId The level ID of the LOD
	 * @param lods The map service lods object
	 * @return JSON defining the LOD
	 */
	public static JSONObject getLODInfoById( int levelId, JSONArray lods ) {
		// Returns the first LOD whose level equals levelId, or null when none does.
		if ( lods == null || lods.length() == 0 ) {
			return null;
		}

		for (int i = 0; i < lods.length(); i++) {
			JSONObject lod = lods.getJSONObject(i);
			if ( lod.getInt("level") == levelId ) {
				return lod;
			}
		}

		return null;
	}

	/**
	 * Gets the actual TileCell instance for the tile described by the given TileGrid, row index and col index.
	 * @param grid The TileGrid instance where the tile will be read.
	 * @param row Row index of the tile in the tile grid.
	 * @param col Col index of the tile in the tile grid.
	 * @return The TileCell object for the tile.
	 */
	public static TileCell getTileCell( TileGrid grid, int row, int col ) {
		// A null grid returns null instead of throwing.
		if (grid == null) {
			return null;
		}
		return grid.getCell( row, col);
	}
}
