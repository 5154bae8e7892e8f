package com.esri.client.app.mapserver;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads tile locations from compact cache bundles. Each bundle covers a 128 x 128 block of rows
 * and columns.
 */
class CompactTileReader {

	private static final int RECORD_SIZE = 5;
	
	@SuppressWarnings("unused")
	private static final int TOTAL_ROWS = 128;

	@SuppressWarnings("unused")
	private static final int TOTAL_COLS = 128;

	// Size of the header that precedes the index records in a bundlx file.
	private static final int BUNDLX_HEADER_SIZE = 16;
	
	/**
	 * Gets a tile descriptor for this row/columns/map
	 * @param level The level value
	 * @param row The row value in tile coordinates
	 * @param col The column value in tile coordinates
	 * @param basePath The base path for tiles
	 * @return The tile descriptor
	 * @throws IOException
	 */
	public static TileDescriptor getTileDescriptor(int level, long row, long col, String basePath) throws IOException {

		// Rounds down to the block origin, for example row 130 becomes 128. This origin names the
		// bundle files.
		long rowIndex = (row / 128) * 128;
		long colIndex = (col / 128) * 128;
		String bprefix = TileUtils.getCompactPath(basePath, level, rowIndex, colIndex);

		RandomAccessFile bundle = new RandomAccessFile(bprefix + ".bundle", "r");
		RandomAccessFile bundlx;
		try {
			bundlx = new RandomAccessFile(bprefix + ".bundlx", "r");
		} catch (IOException e) {
			try {
				bundle.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
		
		return getTileDescriptor(level, row, col, bprefix + ".bundle", bundlx, bundle);
		
	}
	
	/**
	 * Get a tile descriptor for the given level/row/column.
	 * @param level
	 * @param row
	 * @param col
	 * @param bundlePath
	 * @param bundlx
	 * @param bundle
	 * @return A tile descriptor
	 * @throws IOException
	 */
	private static TileDescriptor getTileDescriptor(
			int level, long row, long col, String bundlePath, 
			RandomAccessFile bundlx, RandomAccessFile bundle) throws IOException {
				
		try {
			
			long bundlxOffset = getBundlxOffset(level, row, col);
				
			// The .bundlx index gives the tile's offset in the .bundle file. The 4-byte length and
			// the image header are then read from that offset.
			long tileStart = getTileStart(bundlx, bundlxOffset);
	
			TileDescriptor tileDesc = getTileEndAndContentType(bundle, tileStart);
			
			tileDesc.setTilePath(bundlePath);
			
			return tileDesc;
			
		} finally {
			try {
				bundle.close();
			} catch (IOException ignore) {
			}
			try {
				bundlx.close();
			} catch (IOException ignore) {
			}
			bundle = null;
			bundlx = null;
		}
	}
	
	/**
	 * Get the tile end and content type
	 * @param bundle
	 * @param tileStart Points to the 4 byte record length that precedes the image data.
	 * @return A tile descriptor
	 * @throws IOException
	 */
	private static TileDescriptor getTileEndAndContentType(RandomAccessFile bundle, long tileStart) throws IOException {

		// We always read 8 bytes.  4 for the image length and another 4 for the image header
		byte[] rlbuf = new byte[8];
		bundle.seek(tileStart);
		bundle.read(rlbuf);
		
		long recordLen = 
				((long) (rlbuf[3] & 0xff)) << 24 |
				((long) (rlbuf[2] & 0xff)) << 16 |
				((long) (rlbuf[1] & 0xff)) << 8 |
				rlbuf[0] & 0xff;
		
		TileDescriptor tileDescriptor = new TileDescriptor();
		// The stored start skips the 4-byte length, so it points at the image bytes themselves.
		tileDescriptor.setTileStart(tileStart + 4).setRecordLength(recordLen);
		
		// If the image begins with the PNG signature it is served as PNG. Everything else is
		// treated as JPEG.
		if (rlbuf[4] == (byte) 0x89 && rlbuf[5] == (byte)0x50 && rlbuf[6] == (byte)0x4e && rlbuf[7] == (byte)0x47) {
			tileDescriptor.setContentType("image/png");
		} else {
			tileDescriptor.setContentType("image/jpeg");
		}

		return tileDescriptor;
	}

	private static long getTileStart(RandomAccessFile bundlx, long bundlxOffset) throws IOException {
		
		// Each index in the bundlx file is 5 bytes.
		byte[] buffer = new byte[5];
		
		bundlx.seek(bundlxOffset);
		bundlx.read(buffer);
		
		// The offset is 5 bytes, little-endian, so offsets beyond 4 GB fit.
		return ((long) (buffer[4] & 0xff)) << 32 | 
			((long) (buffer[3] & 0xff)) << 24 | 
			((long) (buffer[2] & 0xff)) << 16 |
			((long) (buffer[1] & 0xff)) << 8 |
			buffer[0] & 0xff;
	}	
	
	private static long getBundlxOffset(int level, long row, long col) {
		
		long tileStartRow = (row / 128) * 128;
		long tileStartCol = (col / 128) * 128;
		
		// Records are stored column by column. For row 130, col 5: 128 * 5 + (130 - 128) = 642,
		// and the offset is 16 + 642 * 5 = 3226.
		long recordNumber = 128 * (col - tileStartCol) + (row - tileStartRow);
		
		// Integer division truncates toward zero, so some negative inputs give a negative record
		// number. For example, row -1 with col 0 gives -1, which throws here.
		if (recordNumber < 0) {
			throw new IllegalArgumentException("Invalid level / row / col");
		}
		
		long offset = BUNDLX_HEADER_SIZE + recordNumber * RECORD_SIZE;
		
		return offset;
	}
	
	
}
