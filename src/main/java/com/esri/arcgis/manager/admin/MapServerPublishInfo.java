/*
 * Holds the settings for publishing a map service and works out its display name from name,
 * filePath and folder. The limits and the data frame start from the public default constants, and
 * the image return type starts as IMAGE_MIME. getWebCapabilities falls back to DEFAULTCAPABILITIES
 * only when webCapabilities is null. Directories, cache URLs and the two flags are stored as given
 * with no checks.
 */
package com.esri.arcgis.manager.admin;

public class MapServerPublishInfo extends PublishInfo {
	private static final long serialVersionUID = 1L;
	String filePath;
	String outputDir, virtualOutputDir;
	String outputDirDescription;
	/**
	 * IMAGE_MIME is a compile-time constant, so using it above its declaration is legal. IMAGE_URL
	 * is the other named value, but the setter stores any string.
	 */
	String supportedImageReturnTypes = IMAGE_MIME;
	public static final String IMAGE_MIME = "MIME";
	public static final String IMAGE_URL = "URL+MIME";
	/**
	 * The limits are kept as strings, so "1000", "100" and "2048" are stored as text, and the
	 * setters do no numeric parsing or range check.
	 */
	String maxRecordCount = defaultMaxRecordCount;
	String maxBufferCount = defaultMaxBufferCount;
	String maxImageWidth = defaultMaxImageWidth;	
	String maxImageHeight = defaultMaxImageHeight;
	String dataFrame = DEFAULTDATAFRAME;
	String cacheDir;
	public static final String DEFAULTDATAFRAME = "ACTIVE DATA FRAME";
	public static final String MAPSERVER = "MapServer";
	boolean fastMapService;
	boolean pathFromInputDir;
	public static final String DEFAULTCAPABILITIES = "Map,Query,Data";
	
	public static final String defaultMaxRecordCount = "1000";
	public static final String defaultMaxBufferCount = "100";
	public static final String defaultMaxImageWidth = "2048";
	public static final String defaultMaxImageHeight = "2048";
	
	/**
	 * Virtual cache directory URL
	 */
	String virtualCacheDir;

	/**
	 * An explicit name gets the folder prefix unless folder is null, empty or "/". With no name,
	 * the last segment of filePath is used; with no filePath, the null or empty name comes back
	 * unchanged.
	 */
	@Override
	public String getName() {
		String layerName = name;
		if((name == null) || name.equals("")) {
			if (filePath != null) {
				int slashPointer = -1;
				// This local shadows the name field, so from here on name means the file segment
				// being built.
				String name;
				if (filePath.indexOf("/") >= 0) {//unix
					slashPointer = filePath.lastIndexOf("/");
					name = filePath.substring(slashPointer + 1);
					// A nonzero PublishInfo.sharedCounter replaces the forward-slash split with a
					// split on the last backslash of the whole path, which returns the full path
					// if it has no backslash.
					if (PublishInfo.sharedCounter != 0)
					{
						//windows
						slashPointer = filePath.lastIndexOf("\\");
						name = filePath.substring(slashPointer + 1);
					}
				} else {
					// lastIndexOf returns -1 when there is no backslash either, and substring(0)
					// then keeps the whole path.
					slashPointer = filePath.lastIndexOf("\\");
					name = filePath.substring(slashPointer + 1);
				}				
				
				if(folder == null)				
					layerName = name;
				else {
					// The extension is stripped only with a non-null folder: filePath
					// C:\maps\roads.mxd and folder Transport give Transport/roads, while a null
					// folder gives roads.mxd.
					if(name.lastIndexOf(".") != -1)
						name = name.substring(0, name.lastIndexOf("."));
					if(folder.equals("/") || folder.equals(""))
						layerName = name;
					else
						layerName = folder + "/" + name;
				}
			}
		} else {
			if(folder == null)
				layerName = name;
			else {
				if(folder.equals("/") || folder.equals("")) {					
					layerName = name;
				} else
					layerName = folder + "/" + name;
			}
		}
		
		return layerName;
		
	}
	@Override
	public String getType() {
		return MAPSERVER;
	}
	public String getMaxImageHeight() {
		return maxImageHeight;
	}
	
	/**
	 * Virtual output directory that directly maps to the output directory.
	 * 
	 * @return Virtual output directory that directly maps to the output directory.
	 */
	public String getVirtualOutputDir() {
		return virtualOutputDir;
	}
	
	public String getMaxRecordCount() {
		return maxRecordCount;
	}
	public String getOutputDir() {
		return outputDir;
	}

	public String getOutputDirDescription() {
		return outputDirDescription;
	}
	
	public void setOutputDirDescription(String outputDirDescription) {
		this.outputDirDescription = outputDirDescription;
	}
	
	public String getMaxImageWidth() {
		return maxImageWidth;
	}
	public String getFilePath() {
		return filePath;
	}
	public String getDataFrame() {
		return dataFrame;
	}
	
	public void setDataFrame(String dataFrame) {
		this.dataFrame = dataFrame;
	}
	
	public String getSupportedImageReturnTypes() {
		return supportedImageReturnTypes;
	}
	public String getMaxBufferCount() {
		return maxBufferCount;
	}
	public String getCacheDir() {
		return cacheDir;
	}
	
	/**
	 * Virtual cache directory URL.
	 * 
	 * @return Virtual cache directory URL.
	 */
	public String getVirtualCacheDir() {
		return virtualCacheDir;
	}
	
	public void setMaxImageHeight(String maxImageHeight) {
		this.maxImageHeight = maxImageHeight;
	}
	
	/**
	 * Sets the virtual output dir URL.
	 * 
	 * @param virtualOutputDir Virtual output directory URL that maps to the output directory.		
	 */
	public void setVirtualOutputDir(String virtualOutputDir) {
		this.virtualOutputDir = virtualOutputDir;
	}
	
	public void setMaxRecordCount(String maxRecordCount) {
		this.maxRecordCount = maxRecordCount;
	}
	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}
	
	public void setMaxImageWidth(String maxImageWidth) {
		this.maxImageWidth = maxImageWidth;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public void setSupportedImageReturnTypes(String supportedImageReturnTypes) {
		this.supportedImageReturnTypes = supportedImageReturnTypes;
	}
	public void setMaxBufferCount(String maxBufferCount) {
		this.maxBufferCount = maxBufferCount;
	}
	
	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}
	
	/**
	 * Set the virtual cache dir URL.
	 * 
	 * @param virtualCacheDir Virtual cache directory URL.
	 */
	public void setVirtualCacheDir(String virtualCacheDir) {
		this.virtualCacheDir = virtualCacheDir;
	}
	
	
	@Override
	public String getWebCapabilities() {
		// An empty string is not null, so it is returned instead of the default.
		return webCapabilities == null ? DEFAULTCAPABILITIES : webCapabilities;
	}
	public boolean isFastMapService() {
		return fastMapService;
	}
	public void setFastMapService(boolean fastMapService) {
		this.fastMapService = fastMapService;
	}	
	
	/**
	 * @return whether to use the path from the input directory
	 */
	public boolean isPathFromInputDir() {
		return pathFromInputDir;
	}
	/**
	 * @param pathFromInputDir whether to use the path from the input directory
	 */
	public void setPathFromInputDir(boolean pathFromInputDir) {
		this.pathFromInputDir = pathFromInputDir;
	}
	
}
