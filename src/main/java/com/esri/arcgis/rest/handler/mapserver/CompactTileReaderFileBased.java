/*
 * Finds one tile inside a compact cache bundle and returns a TileDescriptor holding the open
 * bundle channel, the tile's start offset, byte length and content type. The first public overload
 * reads the bundle/bundlx pair itself. It rounds row and col down to their 128-tile block to name
 * the bundle, then reads a 5-byte tile offset from the .bundlx index. It then reads a 4-byte
 * length and the first image bytes at that offset in the .bundle. The index channel is closed on a
 * shared thread pool, and on success the bundle channel stays open inside the descriptor. The
 * second public overload delegates to CompactV2TileReaderFileBased instead.
 */
package com.esri.arcgis.rest.handler.mapserver;

import com.esri.arcgis.discovery.cache.CompactV2TileReaderFileBased;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.rest.framework.util.Closer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * File based reader for compact cache tiles.
 * 
 */
class CompactTileReaderFileBased
{
  /**
   * A shared cached pool runs Closer tasks so that channels are closed off the calling thread.
   */
  private static final ExecutorService                      closers = Executors.newCachedThreadPool();
  private static final int                                  RECORD_SIZE = 5;
  private static final int                                  TOTAL_ROWS = 128;
  private static final int                                  TOTAL_COLS = 128;

  public static TileDescriptor getTileDescriptor(int level, long row, long col, String tileImageExtension, String basePath) throws IOException
  {
    FileChannel bundle = null;
    try
      {
        // Rounds down to the first row and column of the 128-tile block. For example, row 300
        // gives 256 and col 130 gives 128, and these name the bundle files.
        long rowIndex = row / CompactTileReaderFileBased.TOTAL_ROWS * CompactTileReaderFileBased.TOTAL_ROWS;
        long colIndex = col / CompactTileReaderFileBased.TOTAL_COLS * CompactTileReaderFileBased.TOTAL_COLS;
        String bprefix = TileUtils.getCompactPath(basePath, level, rowIndex, colIndex);

        bundle = FileChannel.open(Paths.get(bprefix + ".bundle"), StandardOpenOption.READ);
        FileChannel bundlx = FileChannel.open(Paths.get(bprefix + ".bundlx"), StandardOpenOption.READ);

        // On success the bundle channel is handed to the descriptor and is not closed here.
        return getTileDescriptor(level, row, col, bprefix + ".bundle", bundlx, bundle, tileImageExtension);
      }
    catch (IOException e)
      {
        // Closes the bundle channel before rethrowing. This covers a failure to open the .bundlx
        // file or a failure while reading the tile.
        closers.submit(new Closer(bundle));
        throw e;
      }
  }

  private static TileDescriptor getTileDescriptor(int level, long row, long col, String bundlePath, FileChannel bundlx, FileChannel bundle, String tileImageExtension) throws IOException {

    try
      {
        long bundlxOffset = getBundlxOffset(level, row, col);
        long tileStart = getTileStart(bundlx, bundlxOffset);
        TileDescriptor tileDesc = getTileEndAndContentType(bundle, tileStart, tileImageExtension);
        tileDesc.setTilePath(bundlePath);
        return tileDesc;
      }
    finally
      {
        // The index is needed only to find the tile start, so it is closed whatever the outcome.
        closers.submit(new Closer(bundlx));
      }
  }

  private static TileDescriptor getTileEndAndContentType(FileChannel bundle, long tileStart, String tileImageExtension) throws IOException
  {
    // 4-byte little-endian record length followed by the first bytes of the tile
    byte [] rlbuf = new byte[8];
    bundle.read(ByteBuffer.wrap(rlbuf), tileStart);

    // Assembles the 4 little-endian length bytes. For example, bytes 10 02 00 00 give 0x0210,
    // which is 528.
    long recordLen = (long) (rlbuf[3] & 0xff) << 24 | (long) (rlbuf[2] & 0xff) << 16 | (long) (rlbuf[1] & 0xff) << 8 | (rlbuf[0] & 0xff);

    TileDescriptor tileDescriptor = new TileDescriptor(bundle);
    // Adding 4 skips the length prefix, so the tile start points at the image data itself.
    tileDescriptor.setTileStart(tileStart+4).setRecordLength(recordLen);
    // A lerc extension is always reported as an octet stream, whatever bytes follow.
    if(tileImageExtension.equalsIgnoreCase("lerc"))
      {
        tileDescriptor.setContentType("application/octet-stream");
      }
    else
	    {
	
        // These four bytes are the opening of the PNG signature. Any other tile is labelled JPEG.
        if (rlbuf[4] == (byte)0x89 && rlbuf[5] == (byte)0x50 && rlbuf[6] == (byte)0x4E && rlbuf[7] == (byte)0x47) 
	         tileDescriptor.setContentType("image/png");
	      else
		       tileDescriptor.setContentType("image/jpeg");
	    }
    return tileDescriptor;
  }

  private static long getTileStart(FileChannel bundlx, long bundlxOffset) throws IOException
  {
    byte[] buffer = new byte[RECORD_SIZE];
    bundlx.read(ByteBuffer.wrap(buffer), bundlxOffset);
    // Builds a 5-byte little-endian offset, so the index can address bundles up to 2^40 bytes.
    return (long) (buffer[4] & 0xff) << 32 | (long) (buffer[3] & 0xff) << 24 | (long) (buffer[2] & 0xff) << 16 | (long) (buffer[1] & 0xff) << 8 | (buffer[0] & 0xff);
  }

  private static long getBundlxOffset(int level, long row, long col)
  {
    long tileStartRow = row / TOTAL_ROWS * TOTAL_ROWS;
    long tileStartCol = col / TOTAL_COLS * TOTAL_COLS;

    // Records are stored column by column within the block. For example, row 300 and col 130 give
    // 128*2 + 44 = 300, so the offset is 16 + 300*5 = 1516.
    long recordNumber =  TOTAL_ROWS * (col - tileStartCol) + (row - tileStartRow);

    // Integer division truncates toward zero, so a negative row or col gives a negative in-block
    // position and lands here.
    if (recordNumber < 0)
      throw new IllegalArgumentException("Invalid level / row / col");

    // records follow a 16-byte header
    long offset = 16 + (recordNumber * RECORD_SIZE);
    return offset;
  }

  /**
   * Uses the V2 reader with a 128 by 128 block size and passes row and col cast to int.
   */
  public static TileDescriptor getTileDescriptor(String physicalCacheDir, String mapName, String layer, int level, long row, long col, String tileImageExtension, String basePath)
  {
    CompactV2TileReaderFileBased tr = new CompactV2TileReaderFileBased(physicalCacheDir, mapName, tileImageExtension, null);
    tr.setTileCols(TOTAL_COLS);
    tr.setTileRows(TOTAL_ROWS);

    try
      {
        Tile tile = tr.readMapTile(layer, level, (int)row, (int)col);
        FileChannel fileChannel = tile.getFileChannel();
        TileDescriptor td = new TileDescriptor(fileChannel);
        td.setContentType(tile.getContentType());
        td.setRecordLength(tile.getContentLength());
        // The tile start is taken as the channel's current position when the reader returns it.
        td.setTileStart(fileChannel.position());
        td.setTileLastModified(tile.getLastModifiedDateTime());
        return td;
      }
    catch (Exception e)
      {
        // Every failure, checked or not, is rethrown as a RuntimeException wrapping the cause.
        throw new RuntimeException(e);
      }
  }
}
