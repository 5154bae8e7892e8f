/*
 * Describes the rectangle of cache tiles at one level of detail that covers a requested extent,
 * clipped to the service's full extent. createTileGrid picks the level from the map info's
 * "tileInfo", converts both extents to tile row/column ranges through
 * TileUtils.getBoundaryTileCoords, and intersects the two ranges. It returns null whenever an
 * input, the level or either range is missing. getCell later turns a row and column into a tile
 * envelope using the stored lod and tileInfo, so those fields must stay consistent with each
 * other.
 */
package com.esri.arcgis.rest.handler.mapserver;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Representation of a tile grid in REST. Each cell of the grid can be obtained as a TileCell object.
 */
public class TileGrid implements Serializable {


	private static final long serialVersionUID = 1L;

	/**
	 * Must contain "tileInfo"; getCell casts it without a null check.
	 */
	JSONObject mi;

	JSONObject env;
	JSONObject lod;
	String altVirtualDir;
	String layer;
	
	/**
	 * Each bound is the floor of an extent edge divided by the tile size, so end indexes name the
	 * tile containing the edge and are inclusive.
	 */
	int startRow;
	int startCol;
	int endRow;
	int endCol;

	public String getAltVirtualDir() {
		return this.altVirtualDir;
	}

	public JSONObject getEnvelope() {
		return this.env;
	}

	public JSONObject getLod() {
		return this.lod;
	}

	public JSONObject getMapInfo() {
		return this.mi;
	}

	public String getLayer() {
		return this.layer;
	}

	public int getEndCol() {
		return endCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public int getStartRow() {
		return startRow;
	}

	/**
	 * Bounds are not checked against the start/end range, and the returned cell always carries a
	 * null URL.
	 */
	public TileCell getCell(int row, int col) {
		JSONObject tenv = TileUtils.getTileEnvelope(row, col, this.lod, (JSONObject)mi.get("tileInfo"));
		String url = null;
		return new TileCell( tenv, url );
	}
	
	public static TileGrid createTileGrid(JSONObject env, JSONObject mi, String layer, String altVirtualDir, int levelId) {
		if ( env == null || mi == null ) {
			return null;
		}
		if ( !mi.has("tileInfo") ) {
			return null;
		}

		JSONObject tci = mi.getJSONObject("tileInfo");
		if (tci == null) {
			return null;					// No tile cache information.
		} else {
			// A negative levelId picks the level whose tile width best matches the extent width;
			// otherwise the level whose "level" value equals levelId.
			JSONObject lod = levelId < 0 ? TileUtils.getClosestLodInfo(env, tci) : TileUtils.getLODInfoById( levelId, tci.getJSONArray("lods") );
			
			if (lod == null) {
				return null;
			}
			
			int[][] coords = TileUtils.getBoundaryTileCoords(env, tci, lod);
			if (coords == null || coords.length != 2) {
				return null;
			} else {
				
				// Make sure that tile coordinates don't exceed beyond full extent bounds.
				int[][] fecoords = mi.has("fullExtent") ? TileUtils.getBoundaryTileCoords( mi.getJSONObject("fullExtent"), tci, lod ) : null;
				// A map info without "fullExtent" yields no grid.
				if (fecoords == null || fecoords.length != 2) {
					return null;
				}
				
				TileGrid grid = new TileGrid();
				grid.mi = mi;
				grid.env = env;
				grid.layer = layer;
				grid.altVirtualDir = altVirtualDir;
				grid.lod = lod;
				// The result is the intersection of the two ranges: the starts take the larger
				// value and the ends the smaller. For example, extent rows 3..12 and full-extent
				// rows 5..10 give rows 5..10. An extent entirely outside the full extent can leave
				// start greater than end.
				grid.startRow = coords[0][0] < fecoords[0][0] ? fecoords[0][0] : coords[0][0];
				grid.startCol = coords[0][1] < fecoords[0][1] ? fecoords[0][1] : coords[0][1];
				grid.endRow = coords[1][0] > fecoords[1][0] ? fecoords[1][0] : coords[1][0];
				grid.endCol = coords[1][1] > fecoords[1][1] ? fecoords[1][1] : coords[1][1];
				
				return grid;
				
			}
		}
	}

	@Override
	public String toString() {
		// Relies on lod being set, which createTileGrid always does.
		return "[Level: " + lod.get("level") + "] [Coords: [" + startRow + ", " + startCol + "] -- [" + endRow + ", " + endCol + "]]";
	}
	
}
