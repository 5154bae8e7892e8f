package com.esri.arcgis.manager.admin;

/**
 * <p>This class contains the information required to publish a map service
 * to the ArcGIS Server SOM. All properties can be set using getter and setter
 * methods provided.</p>
 */
public class ArcGISMapServerPublishInfo extends ArcGISServerPublishInfo {
	public static final String IMAGE_MIME="MIME";
	public static final String IMAGE_URL="URL+MIME";

	// The name of the data frame to display by default for the map service. Data frames
	// are defined in a map document. Example: Layers, Layers2, and Layers3. The default
	// name is ACTIVE DATA FRAME.
	public static final String DEFAULTDATAFRAME="ACTIVE DATA FRAME";
	public static final String MAPSERVER="MapServer";
	public static final String DEFAULTCAPABILITIES="Map,Query,Data";
	public static final String defaultMaxRecordCount="500";
	public static final String defaultMaxBufferCount="100";
	public static final String defaultMaxImageWidth="2048";
	public static final String defaultMaxImageHeight="2048";

	String filePath;

	String outputDir;

	// Virtual path to localOutDir.
	String virtualOutputDir;

	// Output directory description
	String outputDirDescription;

	String supportedImageReturnTypes=IMAGE_MIME;

	String maxRecordCount=defaultMaxRecordCount;
	String maxBufferCount=defaultMaxBufferCount;
	String maxImageWidth=defaultMaxImageWidth;
	String maxImageHeight=defaultMaxImageHeight;
	String dataFrame=DEFAULTDATAFRAME;
	String cacheDir;

	// Virtual cache directory.
	String virtualCacheDir;

	/**
     * Creates an ArcGISMapServerPublishInfo object without any properties.
     */
	public ArcGISMapServerPublishInfo() {
		super();
	}

	public String getName() {
		if ((name == null || name.equals("")) && (filePath!=null)) {
			String service = filePath;
			if (filePath.indexOf("/")>=0) {
				service = filePath.substring(filePath.lastIndexOf("/")+1);
				if (useBackslashPaths)
					service = filePath.substring(filePath.lastIndexOf("\\")+1);
			} else {
				service = filePath.substring(filePath.lastIndexOf("\\")+1);
			}
			if (folder==null) {
				return service;
			} else {
				if (service.lastIndexOf(".") != -1)
					service = service.substring(0,service.lastIndexOf("."));
				if (folder.equals("/") || folder.equals("")) {
					return service;
				} else {
					return folder+"/"+service;
				}
			}
		} else if (name != null && !name.equals("")) {
			if (folder==null) {
				return name;
			} else {
				if (folder.equals("/") || folder.equals("")) {
					return name;
				} else {
					return folder+"/"+name;
				}
			}
		}	
		return name;
	}

	/**
	 * The service type ("MapServer").
	 * @return type of service.
	 */
	public String getType() {
		return MAPSERVER;
	}

	/**
	 * The maximum height that the mapserver is allowed to dynamically return images.
	 * @return the maximum height for the mapserver image.
	 */
	public String getMaxImageHeight() {
		return maxImageHeight;
	}

	/**
	 * Gets the virtual path to the local directory where results such as images
	 * and log files generated from running this service are written to.
	 * @return virtual path to the local output directory.
	 */
	public String getVirtualOutputDir() {
		return virtualOutputDir;
	}

	/**
	 * Gets the maximum number of data elements that this service will return
	 * from a query. For example, a map service that was published from shapefiles
	 * in a directory that also contains multiple shapefile types will return the
	 * maximum number of data elements of the layer with the least amount of data
	 * elements.
	 * @return maximum number of data elements that will be returned from a query.
	 */
	public String getMaxRecordCount() {
		return maxRecordCount;
	}

	/**
	 * Gets the path to the local directory where results such as images
	 * and log files generated from running this service are written to.
	 * @return path to the local output directory.
	 */
	public String getOutputDir() {
		return outputDir;
	}

	/**
	 * The description for the output directory.
	 * @return the description for the output directory.
	 */
	public String getOutputDirDescription() {
		return outputDirDescription;
	}

	/**
	 * <p>Sets a description <code>dirDescription</code> for the output directory.</p>
	 * @param dirDescription
	 */
	public void setOutputDirDescription(String dirDescription) {
		outputDirDescription = dirDescription;
	}

	/**
	 * The maximum width that the mapserver is allowed to dynamically return images.
	 * @return the maximum width for the mapserver image.
	 */
	public String getMaxImageWidth() {
		return maxImageWidth;
	}

	/**
	 * Path to the data source.
	 * @return local path to the source.
	 */
	public String getFilePath(){
		return filePath;
	}

	/**
	 * The name of the data frame to display by default for the map service. Data frames
	 * are defined in a map document. Example: Layers, Layers2, and Layers3. The default
	 * name is ACTIVE DATA FRAME.
	 * @return the name of the data frame used by default in the map document.
	 */
	public String getDataFrame() {
		return dataFrame;
	}

  	/**
	 * Sets the name of the data frame <code>dframe</code> to use by default in
	 * the map service. Set name to "ACTIVE DATA FRAME" to use the default
	 * data frame.
	 * @param dframe name of the data frame to use
	 */
	public void setDataFrame(String dframe) {
		dataFrame = dframe;
	}

	/**
	 * The supported image return type for the map service. Normally set to MIME.
	 * @return the supported image return type.
	 */
	public String getSupportedImageReturnTypes() {
		return supportedImageReturnTypes;
	}

	/**
	 * Gets the maximum buffer that the mapserver can create when using the
	 * buffer parameter in a dynamic map request.
	 * @return the maximum number of buffers allowed in a request
	 * when using a buffer parameter in a query.
	 */
	public String getMaxBufferCount() {
		return maxBufferCount;
	}

	/** Gets the directory <code>cacheDir</code> to store the map cache.
	 * @return cache directory
	 */
	public String getCacheDir() {
		return cacheDir;
	}

	/**
	 * Gets the cache directory <code>virtualCacheDir</code> to store the map cache
	 * using a virtual directory .
	 *
	 * @return virtual cache directory
	 */
	public String getVirtualCacheDir() {
		return virtualCacheDir;
	}

	/**
	 * The maximum height the map server is allowed to respond with when dynamically
	 * generating an image.
	 * @param height the maxmimum height for the map server to return.
	 */
	public void setMaxImageHeight(String height) {
		maxImageHeight = height;
	}

	/**
	 * <p>Sets the virtual path to the output directory <code>directory</code>. This
	 * information should include the virtual path to the local ouput directory found in
	 * the <code>setOutputDir()</code> method.</p>
	 *
	 * @param directory
	 */
	public void setVirtualOutputDir(String directory)
	{
		virtualOutputDir = directory;
	}

	/**
	 * <p>Sets the maximum number of elements <code>records</code> that this service will
	 * return from a query. For example, a map service that was published from shapefiles
	 * in a directory that also contains multiple shapefile types will return the maximum
	 * number of data elements of the layer with the least amount of data elements.</p>
	 *
	 * @param records
	 */
	public void setMaxRecordCount(String records)
	{
		maxRecordCount = records;
	}

	/**
	 * <p>Sets the path to the local directory <code>directory</code> where results such
	 * as images and log files generated from running this service are written to.
	 * @param directory
	 */
	public void setOutputDir(String directory)
	{
		outputDir = directory;
	}

	/**
	 * <p>Sets the maximum width <code>width</code> that the mapserver is allowed to
	 * dynamically return images.</p>
	 * @param width
	 */
	public void setMaxImageWidth(String width)
	{
		maxImageWidth = width;
	}

	/**
	 * <p>Sets the path of the <code>filePath</code> of the map document (.mxd file) to be
	 * used as the map service source.</p>
	 * @param filePath
	 */
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/**
	 * <p>Sets the image <code>types</code> supported by the service. Normally set to "MIME".
	 * @param types the image types supported by the service
	 */
	public void setSupportedImageReturnTypes(String types) {
		supportedImageReturnTypes = types;
	}

	/**
	 * <p> Sets the maximum number of Buffers <code>maxbufferCount</code> that can be included
	 * in a query.</p>
	 * @param maxbufferCount
	 */
	public void setMaxBufferCount(String maxbufferCount) {
		maxBufferCount = maxbufferCount;
	}


	/**
	 * <p> Sets the cache directory <code>cacheDir</code> where the map cache will be stored.</p>
	 * @param cacheDir
	 */
	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * <p>Sets the <code>virtualCache</code> directory to store the map cache
	 * using a virtual directory.</p>
	 * @param virtualCache
	 */
	public void setVirtualCacheDir(String virtualCache) {
		virtualCacheDir = virtualCache;
	}

	/**
	 * Returns the service's http Web Capabilities associated with the service,
	 * or the default capabilities if none were set.
	 * @return string representing web capabilities for map services.
	 */
	public String getWebCapabilities(){
		if (webCapabilities==null) {
			return DEFAULTCAPABILITIES;
		} else {
			return webCapabilities;
		}
	}

}
