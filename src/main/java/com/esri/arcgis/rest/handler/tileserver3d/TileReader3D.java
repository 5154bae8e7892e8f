/*
 * Reads a 3D tile resource from a cache base directory as a Tile. A bare "/" becomes the default
 * tileset.json, and a path that climbs above the base is refused. Any failure while reading
 * returns null instead of throwing.
 */
package com.esri.arcgis.rest.handler.tileserver3d;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileReader;

public class TileReader3D {
  private static String DEFAULT_RESOURCE = "tileset.json";

  static Tile getExplodedTileDescriptor(String tileResource, String basePath,
      CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString) {
    Tile tile = null;
    try {
      if (tileResource.equals("/")) {
        tileResource = tileResource + DEFAULT_RESOURCE;
      }
      if (!isWithinBase(tileResource)) {
        return null;
      }

      // A leading slash doubles the separator: base "C:/cache" with "/tileset.json" gives
      // "C:/cache//tileset.json".
      String path = basePath + "/" + tileResource;
      TileReader tr = new ExplodedTileReader(basePath);
      // This is used to get a new instance of CacheRandomAccessFile
      tr.setCacheRandomAccessFileFactory(
          new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
      tile = tr.readMapTile(path, null);
    } catch (Exception e) {
    }
    return tile;
  }

  /**
   * Counts depth across segments split on either kind of slash: ".." steps up, while "." and empty
   * segments are ignored. For "a/../../b" the depth goes 1, 0, -1, so this returns false.
   */
  private static boolean isWithinBase(String resource) {
    int depth = 0;
    for (String segment : resource.split("[/\\\\]")) {
      if (segment.equals("..")) {
        if (--depth < 0) {
          return false;
        }
      } else if (!segment.isEmpty() && !segment.equals(".")) {
        depth++;
      }
    }
    return true;
  }
}
