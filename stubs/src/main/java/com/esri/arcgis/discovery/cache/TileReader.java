// Stand-in for the tile-cache reader base (com.esri.arcgis.discovery.cache.TileReader, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



import java.io.File;
import java.io.IOException;

public abstract class TileReader {
    protected final String basePath;
    protected String mapName, extension, layerPrefix;
    protected int tileRows = 128, tileCols = 128;
    protected CacheRandomAccessFileFactory factory = new CacheRandomAccessFileFactory(null, null);
    protected TileReader(String basePath) { this.basePath = basePath; }
    protected TileReader(String basePath, String mapName, String extension, String layerPrefix) { this(basePath); this.mapName = mapName; this.extension = extension; this.layerPrefix = layerPrefix; }
    public void setCacheRandomAccessFileFactory(CacheRandomAccessFileFactory f) { factory = f; }
    public void setTileRows(int r) { tileRows = r; }
    public void setTileCols(int c) { tileCols = c; }

    /** The folder of a layer's levels: <base>/<map>/<layer, else _alllayers>, as the callers' TileUtils.getBasePath lays it out. */
    protected File levelsDir(String layer) {
        File dir = mapName == null || mapName.isEmpty() ? new File(basePath) : new File(basePath, mapName);
        return new File(dir, layer == null || layer.isEmpty() ? "_alllayers" : layer);
    }
    protected static String levelName(int level) { return String.format("L%02d", level); }

    /** A file of the cache by its full path (or object key); null when missing. The callers compare the ETag themselves, so the file is read whatever the etag. */
    public Tile readMapTile(String resourcePath, String etag) throws IOException {
        CacheRandomAccessFile f = factory.connect(resourcePath);
        if (!f.exists()) return null;
        Tile t = new Tile(f, ExplodedTileReader.guessType(resourcePath), f.lastModified());
        t.calculateContentType();
        return t;
    }
    public abstract Tile readMapTile(String layer, int level, int row, int col) throws IOException;
    public Tile readMapTile(String layer, int level, int row, int col, int bandCount, int bandId) throws IOException { return readMapTile(layer, level, row, col); }
    /** Which tiles of the window (width x height from row, col) the cache holds; invalid when it holds none. */
    public TileMap generateTileMap(String layer, int level, long row, long col, short width, short height) throws IOException {
        boolean[] p = new boolean[width * height];
        boolean any = false;
        for (int r = 0; r < height; r++) for (int c = 0; c < width; c++) {
            Tile t = readMapTile(layer, level, (int) (row + r), (int) (col + c));
            p[r * width + c] = t != null;
            any |= t != null;
            if (t != null) t.close();
        }
        return new TileMap(p, row, col, width, height, any);
    }
}
