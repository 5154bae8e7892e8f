// Stand-in for the tile-cache reader base (com.esri.arcgis.discovery.cache.TileReader, platform code not in this repository).
package com.esri.arcgis.discovery.cache;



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

    /** A file of the cache by its path below the base path; null when missing or when its ETag matches. */
    public Tile readMapTile(String resourcePath, String etag) throws IOException {
        CacheRandomAccessFile f = factory.connect(new java.io.File(basePath, resourcePath).getPath());
        if (!f.exists()) return null;
        if (etag != null && etag.equals(Long.toHexString(f.lastModified()))) return null;
        return new Tile(f, com.esri.arcgis.discovery.cache.ExplodedTileReader.guessType(resourcePath), f.lastModified());
    }
    public abstract Tile readMapTile(String layer, int level, int row, int col) throws IOException;
    public Tile readMapTile(String layer, int level, int row, int col, int bandCount, int bandId) throws IOException { return readMapTile(layer, level, row, col); }
    public TileMap generateTileMap(String layer, int level, long row, long col, short width, short height) throws IOException {
        boolean[] p = new boolean[width * height];
        for (int r = 0; r < height; r++) for (int c = 0; c < width; c++) {
            Tile t = readMapTile(layer, level, (int) (row + r), (int) (col + c));
            p[r * width + c] = t != null;
            if (t != null) t.close();
        }
        return new TileMap(p, width, height, true);
    }
}
