/*
 * Locates a vector tile or cache file and opens it as a Tile. Tile addresses in a COMPACT_V2 cache
 * are read from bundles by level, row and column; everything else is read as a file under the
 * cache directory. The exploded path returns null on any failure, whereas the compact path throws
 * a RuntimeException, which VectorTileHandler uses to trigger resampling.
 */
package com.esri.arcgis.rest.handler.vectortileserver;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.cache.CompactV2TileReader;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileReader;

public class VectorTileReader {
  private static String DEFAULT_RESOURCE = "root.json";
  private static String INDEX_RESOURCE = "index.json";
  /**
   * Row and column counts given to the compact reader through setTileRows and setTileCols before
   * each read.
   */
  private static final int TOTAL_ROWS = 128;
  private static final int TOTAL_COLS = 128;

  public static Tile getTileDescriptor(String tileResource, String basePath, String mapName, boolean isCompactV2, String layer, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType,
      String connectionString, int level, long row, long col, String tileImageExtension) {
    if (isCompactV2 && level != -1) {
      return getCompactTileDescriptor(basePath, mapName, layer, cacheRandomAccessFileType, connectionString, level, row, col, tileImageExtension, basePath);
    } else if (isCompactV2 && level != -1) {
      return null;
    } else
      return getExplodedTileDescriptor(tileResource, basePath, cacheRandomAccessFileType, connectionString);

  }

  private static Tile getExplodedTileDescriptor(String tileResource, String basePath, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType,
      String connectionString) {

    try {
      // A resource ending in "/" or containing no dot gets root.json. "/" becomes "root.json",
      // "resources/styles" becomes "resources/styles/root.json", and "tile/3/2/1.pbf" is left
      // unchanged.
      if (tileResource.endsWith("/")) {
        tileResource = (tileResource.length() > 1) ? tileResource + DEFAULT_RESOURCE : DEFAULT_RESOURCE;
      } else {
        if (!tileResource.contains("."))
          tileResource += "/" + DEFAULT_RESOURCE;
      }

      // A resource with a ".." segment, split on either kind of slash, returns null before any
      // path is built; "a/../b" is refused.
      if (!isWithinBasePath(tileResource))
        return null;

      String path = basePath + "/" + tileResource;
      TileReader tr = new ExplodedTileReader(basePath);
      tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));

      return tr.readMapTile(path, null);
    } catch (Exception e) {
      return null;
    }
  }

  private static boolean isWithinBasePath(String resource) {
    for (String segment : resource.split("[/\\\\]")) {
      if (segment.trim().equals(".."))
        return false;
    }
    return true;
  }

  public static Tile getCompactTileDescriptor(String physicalCacheDir, String mapName, String layer, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString, int level,
      long row, long col, String tileImageExtension, String basePath) {
    TileReader tr = new CompactV2TileReader(physicalCacheDir, mapName, tileImageExtension, "");
    tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
    tr.setTileCols(TOTAL_COLS);
    tr.setTileRows(TOTAL_ROWS);
    try {
      // Row and column are narrowed to int for the bundle reader.
      Tile tile = tr.readMapTile(layer, level, (int) row, (int) col);
      if (tile == null) {
        throw new RuntimeException("Tile not found");
      }
      return tile;
    } catch (Exception e) {
      // A missing tile and any read failure both leave as a RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
