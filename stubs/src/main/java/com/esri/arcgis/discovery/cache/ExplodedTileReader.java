// Stand-in for the reader of exploded tile caches (<cache>/<map>/<layer>/_alllayers/Lnn/Rrrrrrrrr/Ccccccccc.<ext>) (com.esri.arcgis.discovery.cache.ExplodedTileReader, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.File;
import java.io.IOException;

public class ExplodedTileReader extends TileReader {
    public ExplodedTileReader(String basePath) { super(basePath); }
    public ExplodedTileReader(String basePath, String mapName, String extension, String layerPrefix) { super(basePath, mapName, extension, layerPrefix); }
    static String guessType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".json") ? "application/json" : n.endsWith(".pbf") ? "application/x-protobuf" : "application/octet-stream";
    }
    public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
        File dir = new File(new File(mapName == null ? new File(basePath) : new File(basePath, mapName), layer == null ? "" : layer), "_alllayers");
        String rel = String.format("L%02d/R%08x/C%08x", level, row, col);
        for (String ext : extension == null || extension.isEmpty() ? new String[] { "png", "jpg", "pbf" } : new String[] { extension }) {
            CacheRandomAccessFile f = factory.connect(new File(dir, rel + "." + ext).getPath());
            if (f.exists()) return new Tile(f, guessType("." + ext), f.lastModified());
        }
        return null;
    }
}
