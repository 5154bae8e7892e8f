// Stand-in for the file-based reader of compact (version 2) tile bundles: as CompactV2TileReader, with the tile's content type
// worked out from its bytes (com.esri.arcgis.discovery.cache.CompactV2TileReaderFileBased, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.IOException;

public class CompactV2TileReaderFileBased extends CompactV2TileReader {
    public CompactV2TileReaderFileBased(String basePath, String mapName, String extension, String layerPrefix) { super(basePath, mapName, extension, layerPrefix); }
    public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
        Tile t = super.readMapTile(layer, level, row, col);
        if (t != null) t.calculateContentType();
        return t;
    }
}
