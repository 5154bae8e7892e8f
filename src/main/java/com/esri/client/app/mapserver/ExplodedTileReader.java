package com.esri.client.app.mapserver;

/**
 * Class for reading a tile for an exploded mapservice cache.
 * 
 */
class ExplodedTileReader {

  /**
   * Constructs a tile descriptor for a tile of an exploded mapservice cache.
   * @param level the level, or scale, of the tile
   * @param row the row of the tile to return
   * @param col the column of the tile to return
   * @param tileImageExtension the image extension of the tile image
   * @param basePath the path to the folder containing the tiles
   * @return a tile descriptor for the request tile
   */
  public static TileDescriptor getTileDescriptor(final int level, final long row, final long col,
    final String tileImageExtension, final String basePath) {
    
    final String path = TileUtils.getExplodedPath(basePath, level, row, col, tileImageExtension);
    // The regex must match the whole extension, ignoring case, so only png gives image/png. Every
    // other extension maps to image/jpeg, and a null extension leaves the content type null.
    final String contentType = tileImageExtension == null ? null
      : (tileImageExtension.matches("(?i)png") ? "image/png" : "image/jpeg");
    
    final TileDescriptor descriptor = new TileDescriptor();
    // An exploded tile is a file of its own, so reading starts at offset 0 and the record length
    // is left at -1 rather than a byte count.
    descriptor.setTilePath(path)
      .setTileStart(0L)
      .setRecordLength(-1L)
      .setContentType(contentType);
    
    return descriptor;
  }
}
