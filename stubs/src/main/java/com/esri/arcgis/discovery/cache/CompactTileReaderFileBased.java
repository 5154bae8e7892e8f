// Stand-in for the reader of compact tile bundles on local disk or in the object-store stand-in (com.esri.arcgis.discovery.cache.CompactTileReaderFileBased, platform code not in this repository).
// The bundle layout is the one the project's own reader (rest.handler.mapserver.CompactTileReaderFileBased) and TileUtils.getCompactPath
// read: tiles in packets of rows x cols (128 x 128), one pair of files a packet, <levels dir>/Lnn/RrrrrCcccc.bundlx and .bundle, where rrrr and
// cccc are the packet's first row and column in hex. The .bundlx index has a 16-byte header, then one 5-byte little-endian offset into the
// .bundle a tile, column by column; at that offset the .bundle holds a 4-byte little-endian length and the tile's bytes. Offset 0 or length
// 0 is a tile the cache does not hold.
package com.esri.arcgis.discovery.cache;



import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CompactTileReaderFileBased extends TileReader {
    public CompactTileReaderFileBased(String basePath, String mapName, String extension, String layerPrefix) { super(basePath, mapName, extension, layerPrefix); }

    /** The record of a tile: {offset of its bytes, length}, or null when the packet or the tile is missing. */
    protected long[] locate(String layer, int level, int row, int col, CacheRandomAccessFile[] bundleOut) throws IOException {
        if (row < 0 || col < 0) return null;
        int r0 = row / tileRows * tileRows, c0 = col / tileCols * tileCols;
        String prefix = new File(new File(levelsDir(layer), levelName(level)), String.format("R%04xC%04x", r0, c0)).getPath();
        CacheRandomAccessFile index = factory.connect(prefix + ".bundlx"), bundle = factory.connect(prefix + ".bundle");
        if (!index.exists() || !bundle.exists()) return null;
        long at = 16 + 5L * ((long) tileRows * (col - c0) + (row - r0)), offset = 0, length = 0;
        try (RandomAccessFile x = new RandomAccessFile(index.getFile(), "r")) {
            if (at + 5 > x.length()) return null;
            x.seek(at); byte[] b = new byte[5]; x.readFully(b);
            for (int i = 4; i >= 0; i--) offset = offset << 8 | (b[i] & 0xff);
        }
        if (offset == 0) return null;
        try (RandomAccessFile d = new RandomAccessFile(bundle.getFile(), "r")) {
            if (offset + 4 > d.length()) return null;
            d.seek(offset); byte[] b = new byte[4]; d.readFully(b);
            for (int i = 3; i >= 0; i--) length = length << 8 | (b[i] & 0xff);
            if (length == 0 || offset + 4 + length > d.length()) return null;
        }
        bundleOut[0] = bundle;
        return new long[] { offset + 4, length };
    }

    public Tile readMapTile(String layer, int level, int row, int col) throws IOException {
        CacheRandomAccessFile[] bundle = new CacheRandomAccessFile[1];
        long[] rec = locate(layer, level, row, col, bundle);
        if (rec == null) return null;
        Tile t = new Tile(bundle[0], rec[0], rec[1], "uninitialized", bundle[0].lastModified());
        if ("lerc".equalsIgnoreCase(extension)) return new Tile(bundle[0], rec[0], rec[1], "application/octet-stream", bundle[0].lastModified());
        t.calculateContentType();
        return t;
    }
}
