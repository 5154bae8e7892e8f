// Stand-in for the reader of exploded tile caches: one file a tile, <cache>/<map>/<layer or _alllayers>/Lnn/Rrrrrrrrr/Ccccccccc.<ext>, as the callers' TileUtils.getExplodedPath lays it out (com.esri.arcgis.discovery.cache.ExplodedTileReader, platform code not in this repository).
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
        String rel = String.format("%s/R%08x/C%08x", levelName(level), row, col);
        // a mixed cache holds jpg and png tiles side by side
        boolean any = extension == null || extension.isEmpty() || extension.equalsIgnoreCase("mixed");
        for (String ext : any ? new String[] { "jpg", "png", "pbf" } : new String[] { extension }) {
            CacheRandomAccessFile f = factory.connect(new File(levelsDir(layer), rel + "." + ext).getPath());
            if (f.exists()) return new Tile(f, ext.equalsIgnoreCase("lerc") ? "application/octet-stream" : guessType("." + ext), f.lastModified());
        }
        return null;
    }
}
