/*
 * Describes the block of tiles that covers an envelope at one level of detail, limited to the tile
 * range of the map's full extent. createTileGrid is the only code shown that fills the fields;
 * getCell turns a row and column into a TileCell with that tile's envelope.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;

public class TileGrid implements Serializable {
	private static final long serialVersionUID = 1L;
	JSONObject mi;
	JSONObject env;
	JSONObject lod;
	String altVirtualDir;
	String layer;
	int startRow, startCol, endRow, endCol;

	public String getAltVirtualDir() {
		return altVirtualDir;
	}

	public JSONObject getEnvelope() {
		return env;
	}

	public JSONObject getLod() {
		return lod;
	}

	public JSONObject getMapInfo() {
		return mi;
	}

	public String getLayer() {
		return layer;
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

	public TileCell getCell(int row, int col) {
		JSONObject tenv = TileUtils.getTileEnvelope(row, col, lod, (JSONObject) mi.get("tileInfo"));

		// No URL is set, so cells built here always have a null url.
		String url = null;
		return new TileCell(tenv, url);
	}

	public static TileGrid createTileGrid(JSONObject env, JSONObject mi, String layer, String altVirtualDir, int levelId) {
		if(env == null || mi == null) {
			return null;
		}
		if(!mi.has("tileInfo")) {
			return null;
		}

		JSONObject tci = mi.getJSONObject("tileInfo");
		if(tci == null) {
			return null;
		}

		// A negative levelId picks the level whose one-tile width is closest to the envelope's
		// width; otherwise it takes the level with exactly that id, or null.
		JSONObject lod = levelId < 0 ? TileUtils.getClosestLodInfo(env, tci) : TileUtils.getLODInfoById(levelId, tci.getJSONArray("lods"));
		if(lod == null) {
			return null;
		}

		int[][] coords = TileUtils.getBoundaryTileCoords(env, tci, lod);
		if(coords == null || coords.length != 2) {
			return null;
		}

		// Map info without fullExtent yields no grid.
		int[][] fecoords = mi.has("fullExtent") ? TileUtils.getBoundaryTileCoords(mi.getJSONObject("fullExtent"), tci, lod) : null;
		if(fecoords == null || fecoords.length != 2) {
			return null;
		}


		TileGrid grid = new TileGrid();
		grid.mi = mi;
		grid.env = env;
		grid.layer= layer;
		grid.altVirtualDir= altVirtualDir;
		grid.lod = lod;
		// Each bound is the inner of the two ranges: envelope tiles [2,3]-[10,12] and full-extent
		// tiles [0,0]-[8,15] give [2,3]-[8,12].
		grid.startRow = coords[0][0] < fecoords[0][0] ?
				fecoords[0][0] :
				coords[0][0];
		grid.startCol = coords[0][1] < fecoords[0][1] ?
				fecoords[0][1] :
				coords[0][1];
		grid.endRow = coords[1][0] > fecoords[1][0] ?
				fecoords[1][0] :
				coords[1][0];
		grid.endCol = coords[1][1] > fecoords[1][1] ?
				fecoords[1][1] :
				coords[1][1];
		return grid;
	}

	public String toString() {
		return  "[Level: " + lod.get("level") + "] [Coords: "
		 + "[" + startRow + ", " + startCol + "] -- "
		 + "[" + endRow + ", " + endCol + "]]";
	}
}
