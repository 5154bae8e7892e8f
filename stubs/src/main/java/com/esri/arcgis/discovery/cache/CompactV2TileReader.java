// Stand-in for the reader of compact (version 2) tile bundles: the bundle layout of CompactTileReaderFileBased, packets of the
// rows x cols the caller sets; the content type is left "uninitialized" for the caller to work out from the bytes
// (com.esri.arcgis.discovery.cache.CompactV2TileReader, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.IOException;

public class CompactV2TileReader extends CompactTileReaderFileBased {
    public CompactV2TileReader(String basePath, String mapName, String extension, String layerPrefix) { super(basePath, mapName, extension, layerPrefix); }
    public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
        CacheRandomAccessFile[] bundle = new CacheRandomAccessFile[1];
        long[] rec = locate(layer, level, row, col, bundle);
        return rec == null ? null : new Tile(bundle[0], rec[0], rec[1], "uninitialized", bundle[0].lastModified());
    }
}
