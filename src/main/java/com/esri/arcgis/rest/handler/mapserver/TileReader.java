package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.cache.CompactV2TileReader;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileMap;

import java.io.IOException;
import java.util.List;

/**
 * Collection of utility methods for reading a tile either as a file or bytes.
 */
public class TileReader {

	/**
	 * Enumeration for various tiling schemes that ArcGIS supports.
	 */
	public enum StorageMode {

		COMPACT, EXPLODED, COMPACT_V2;

		/**
		 * Matching is case-insensitive, and every unrecognised value falls back to EXPLODED. A
		 * null argument throws a NullPointerException.
		 */
		public static StorageMode fromString( String storageMode ) {
			if ( storageMode.equalsIgnoreCase( "compact" ) || storageMode.equalsIgnoreCase( "esriMapCacheStorageModeCompact" ) ) {
				return COMPACT;
			}

			if ( storageMode.equalsIgnoreCase( "compactv2" ) || storageMode.equalsIgnoreCase( "esriMapCacheStorageModeCompactV2" ) ) {
				return COMPACT_V2;
			}

			return EXPLODED;
		}
	};
	
	/**
	 * COMPACT_V2 uses the overload that also takes the cache directory, map and layer. For
	 * EXPLODED an extension of "mixed", in any case, is read as "jpg", and a null extension throws
	 * there. A null storageMode returns null.
	 */
	public static TileDescriptor getTileDescriptor( String physicalCacheDir, String mapName, String layer, int level, long row, long col, String tileImageExtension, StorageMode storageMode ) throws IOException {
		String basePath = TileUtils.getBasePath( physicalCacheDir, mapName, layer );
		if (storageMode == StorageMode.COMPACT) {
			return CompactTileReaderFileBased.getTileDescriptor(level, row, col, tileImageExtension, basePath);
		} else if (storageMode == StorageMode.COMPACT_V2) {
			return CompactTileReaderFileBased.getTileDescriptor( physicalCacheDir, mapName, layer, level, row, col, tileImageExtension, basePath);
		} else if( storageMode == StorageMode.EXPLODED) {
			return ExplodedTileReaderFileBased.getTileDescriptor(level, row, col, tileImageExtension.matches("(?i)mixed") ? "jpg" : tileImageExtension, basePath);
		}

		return null;
	}

	/**
	 * Reads a map tile from the physical cache.
	 *
	 * @param physicalCacheDir
	 *            The directory for the cache.
	 * @param mapName
	 *            The name of the map.
	 * @param layer
	 *            The name of the layer.
	 * @param level
	 *            The level of the tile.
	 * @param row
	 *            The row of the tile.
	 * @param col
	 *            The column of the tile.
	 * @param tileImageExtension
	 *            The image format of the tile.
	 * @param storageMode
	 *            The storage mode of the cache.
	 * @param cacheRandomAccessFileType
	 *            The type of backing random access file.
	 * @param connectionString
	 *            The connection string for the backing random access file.
	 * @return The tile read from the cache, or <em>null</em> for an unknown storage mode.
	 */
	public static Tile getTile(String physicalCacheDir, String mapName, String layer, int level, long row, long col, String tileImageExtension, StorageMode storageMode, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString )  throws Exception {
		// Tile rows and columns of -1 leave the reader's own defaults, because only positive
		// values are applied. One band with id 0 is read.
		return getTile( physicalCacheDir, mapName, layer, level, row, col, tileImageExtension, storageMode, cacheRandomAccessFileType, connectionString, -1, -1, 1, 0 );
	}

	/**
	 * Reads a map tile from the physical cache.
	 *
	 * @param physicalCacheDir
	 *            The directory for the cache.
	 * @param mapName
	 *            The name of the map.
	 * @param layer
	 *            The name of the layer.
	 * @param level
	 *            The level of the tile.
	 * @param row
	 *            The row of the tile.
	 * @param col
	 *            The column of the tile.
	 * @param tileImageExtension
	 *            The image format of the tile.
	 * @param storageMode
	 *            The storage mode of the cache.
	 * @param cacheRandomAccessFileType
	 *            The type of backing random access file.
	 * @param connectionString
	 *            The connection string for the backing random access file.
	 * @param tileRows
	 *            The number of rows in the tile.
	 * @param tileCols
	 *            The number of columns in the tile.
	 * @return The tile read from the cache, or <em>null</em> for an unknown storage mode.
	 */
	public static Tile getTile(String physicalCacheDir, String mapName, String layer, int level, long row, long col, String tileImageExtension, StorageMode storageMode, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString, int tileRows, int tileCols )  throws Exception {
		return getTile( physicalCacheDir, mapName, layer, level, row, col, tileImageExtension, storageMode, cacheRandomAccessFileType, connectionString, tileRows, tileCols, 1, 0 );
	}
	
	/**
	 * Row and column are narrowed to int, so values outside the int range wrap. tileRows,
	 * tileCols, bandCount and bandId only affect COMPACT_V2; the other modes ignore them.
	 */
	public static Tile getTile(String physicalCacheDir, String mapName, String layer, int level, long row, long col, String tileImageExtension, StorageMode storageMode, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString, int tileRows, int tileCols, int bandCount, int bandId )  throws Exception {

		if ( storageMode == StorageMode.COMPACT ) {
			// Fully qualified because this class shares the simple name TileReader.
			com.esri.arcgis.discovery.cache.TileReader tr = new com.esri.arcgis.discovery.cache.CompactTileReaderFileBased(physicalCacheDir, mapName, tileImageExtension, "");
			tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
			return tr.readMapTile(layer, level, (int)row, (int)col );
		}

		if ( storageMode == StorageMode.COMPACT_V2 ) {
			CompactV2TileReader tr = new CompactV2TileReader(physicalCacheDir, mapName, tileImageExtension, "");
			tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
			if ( tileRows > 0 ) {
				tr.setTileRows(tileRows);
			}
			if ( tileCols > 0 ) {
				tr.setTileCols(tileCols);
			}
			return tr.readMapTile(layer, level, (int)row, (int)col, bandCount, bandId );
		}

		if ( storageMode == StorageMode.EXPLODED ) {
			com.esri.arcgis.discovery.cache.TileReader tr = new ExplodedTileReader(physicalCacheDir, mapName, tileImageExtension, "");
			tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
			return tr.readMapTile(layer, level, (int)row, (int)col );
		}
		
		return null;
	}

	/**
	 * A null or "mixed" extension is treated as "png". Candidates are tried in the order given by
	 * getBlankMissingCombinations, and the first existing file wins. An exception for one
	 * candidate is ignored and the next one is tried. Returns null when none exists.
	 */
	public static Tile getBlankMissingTile( String physicalCacheDir, String mapName, String layer, int level, long row, long col, String tileImageExtension, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString ) throws Exception {
		tileImageExtension = tileImageExtension == null ? "png" : tileImageExtension.matches("(?i)mixed") ? "png" : tileImageExtension;

		List<String> blankMissingCombinations = TileUtils.getBlankMissingCombinations( TileUtils.getBasePath( physicalCacheDir, mapName, layer ), level, tileImageExtension );
		CacheRandomAccessFileFactory cacheRandomAccessFileFactory = new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString);

		for (String blankMissing : blankMissingCombinations) {
			try {
				CacheRandomAccessFile file = cacheRandomAccessFileFactory.connect( blankMissing );
				if (file.exists()) {
					// "lerc" maps to application/octet-stream and "png" to image/png. Every other
					// extension, such as "jpg", maps to image/jpeg.
					String contentType = tileImageExtension.equalsIgnoreCase("lerc") ? "application/octet-stream" : tileImageExtension.matches("(?i)png") ? "image/png" : "image/jpeg";
					return new Tile(file, contentType, file.lastModified());
				}
			} catch (Exception e) {}
		}

		return null;
	}
	
	/**
	 * Only COMPACT_V2 builds a tile map; the other modes and a null mode return null.
	 */
	public static TileMap getTileMap(String physicalCacheDir, String mapName, String layer, int level, long row, long col, short width, short height, String tileImageExtension, StorageMode storageMode, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString ) throws Exception {

	    if( storageMode == StorageMode.EXPLODED) {
	    	// No tile map for exploded caches.
	    } else if ( storageMode == StorageMode.COMPACT ) {
	    	// No tile map for compact caches.
	    } else if ( storageMode == StorageMode.COMPACT_V2 ) {
	    	CompactV2TileReader tr = new CompactV2TileReader(physicalCacheDir, mapName, tileImageExtension, "");
			tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
			return tr.generateTileMap( layer, level, row, col, width, height );
	    }

		return null;
	}
}
