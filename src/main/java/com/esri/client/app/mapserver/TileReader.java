/*
 * Finds tile files in a cache directory. getTileDescriptor hands the level, row and column to the
 * reader for the given storage mode, and getBlankMissingTileDescriptor looks for placeholder
 * images instead.
 */
package com.esri.client.app.mapserver;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TileReader {
	
	public enum StorageMode { COMPACT, EXPLODED }

	public static TileDescriptor getTileDescriptor(String physicalCacheDir, String mapName, String layer,
			int level,
			long row,
			long col,
			String tileImageExtension,
			StorageMode storageMode)
	throws IOException {

		String basePath = TileUtils.getBasePath(physicalCacheDir, mapName, layer);

		if(storageMode == StorageMode.COMPACT) {
			return CompactTileReader.getTileDescriptor(level, row, col, basePath);
		} else if(storageMode == StorageMode.EXPLODED) {
			return ExplodedTileReader.getTileDescriptor(level, row, col, tileImageExtension, basePath);
		}
		// Reached only when storageMode is null.
		return null;
	}
	
	
	public static TileDescriptor getBlankMissingTileDescriptor(String physicalCacheDir, String mapName, String layer,
			int level,
			long row,
			long col,
			String tileImageExtension) {
		
		// A null or mixed extension, in any case, looks for png placeholders.
		tileImageExtension = (tileImageExtension == null)? "png":(tileImageExtension.matches("(?i)mixed")) ? "png" : tileImageExtension; 
		
		List<String> blankMissingCombinations = TileUtils.getBlankMissingCombinations( 
				TileUtils.getBasePath(physicalCacheDir, mapName, layer), 
				level, 
				tileImageExtension);
		
		//look for a blank file.
		for(String blankMissing: blankMissingCombinations) {
			File file = new File(blankMissing); 
			// The first existing candidate wins, in the order TileUtils lists them.
			if(file.exists()) {
				TileDescriptor descriptor = new TileDescriptor();
				descriptor.setTilePath(blankMissing)
					.setTileStart(0)
					.setRecordLength(-1);
				
				// Only an extension spelled jpeg, in any case, gives image/jpeg; every other
				// extension, jpg included, gives image/png.
				String contentType = (tileImageExtension.matches("(?i)jpeg")) ? "image/jpeg" : "image/png";
				descriptor.setContentType(contentType);
				return descriptor;
			}
		}
		
		return null;
	}

}
