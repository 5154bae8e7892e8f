// Stand-in for the reader of compact tile bundles (the bundle format is not read by this stand-in: no tile is found) (com.esri.arcgis.discovery.cache.CompactTileReaderFileBased, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.IOException;

public class CompactTileReaderFileBased extends TileReader {
    public CompactTileReaderFileBased(String basePath, String mapName, String extension, String layerPrefix) { super(basePath, mapName, extension, layerPrefix); }
    public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
        throw new IOException("Compact tile bundles are not readable by this stand-in: " + basePath);
    }
}
