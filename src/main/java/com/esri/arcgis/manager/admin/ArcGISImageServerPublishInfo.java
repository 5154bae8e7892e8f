package com.esri.arcgis.manager.admin;

/**
 * <p>This class contains the information required to publish a image service
 * to the ArcGIS Server SOM. All properties can be set using getter and setter
 * methods provided.</p>
 */
public class ArcGISImageServerPublishInfo extends ArcGISServerPublishInfo {
	private String outputDir;
	private String virtualOutputDir;
	String connectionString;
	String filePath;
	String raster;
	String suggestedBatchSize=defaultSuggestedBatchSize;

	public static final String IMAGESERVER="ImageServer";
	public static final String DEFAULTCAPABILITIES="Image,Mosaic,Metadata";
	
	private static final String defaultSuggestedBatchSize = "";
	
	/**
     * Creates an ArcGISImageServerPublishInfo object without any properties.
     */
	public ArcGISImageServerPublishInfo() {
		super();
	}

	/**
	 * Gets the image service's name.
	 * @return name of the image service.
	 */
	public String getName() {
		// if service type is not "sde image" and
		// name is null and filepath is not null
		if (!sdeRaster) {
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
		} else {
			if (raster!=null) {
				if ((name == null || name.equals(""))) {
					if (folder==null) {
						return raster;
					} else {
						if (folder.equals("/") || folder.equals("")) {
							return raster;
						} else {
							return folder+"/"+raster;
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
			}
		}
		return name;
	}

	/**
	 * The service type ("ImageServer").
	 * @return type of service.
	 */
	public String getType() {
		return IMAGESERVER;
	}


	 boolean	sdeRaster;


	/**
	 * Returns true if the service source is a SDE raster. Returns false otherwise.
	 * @return true if the source is a SDE raster, false otherwise.
	 */
	public boolean isSdeRaster(){
		return sdeRaster;
	}

	/**
	 * Sets if the source is or not a SDE raster. If set to true, setRaster
	 * and setConnectionString should also be called passing the appropriate
	 * parameters.
	 * @param sderas true if SDE raster, false otherwise.
	 */
	public void setSdeRaster(boolean sderas){
		sdeRaster=sderas;
	}

	/**
	 * Connection string to a SDE connection.
	 * @return connection string to a SDE connection.
	 */
	public String getConnectionString(){
		return connectionString;
	}

	/**
	 * Sets connection string <code>connStr</code> to a SDE connection.
	 * @param connStr connection string to a SDE connection.
	 */
	public void setConnectionString(String connStr){
		connectionString=connStr;
	}

	/**
	 * The suggested batch size for the image service publishing.
	 * @return suggested batch size for the image service
	 */
	public String getSuggestedBatchSize(){
		return suggestedBatchSize;
	}


	/**
	 * Sets <code>batchSize</code> as a suggested batch size for the image
	 * service to be created.
	 * @param batchSize
	 */
	public void setSuggestedBatchSize(String batchSize){
		suggestedBatchSize=batchSize;
	}

	/**
	 * Path to the data source.
	 * @return local path to the source.
	 */
	public String getFilePath(){
		return filePath;
	}


	/**
	 * Sets the path <code>fPath</code> to the image service's source.
	 * @param fPath path to data to publish.
	 */
	public void setFilePath(String fPath){
		filePath=fPath;
	}

	/**
	 * Gets the raster name used when the source is a SDE raster.
	 * @return raster name.
	 */
	public String getRaster(){
		return raster;
	}

	/**
	 * Sets the raster name <code>raster</code> used when the source is a SDE raster.
	 *
	 * @param raster
	 *            raster name.
	 */
	public void setRaster(String raster) {
		this.raster = raster;
	}

	/**
	 * Returns the service's http Web Capabilities associated with the service,
	 * or the default capabilities if none were set.
	 * @return string representing web capabilities for image services.
	 */
	public String getWebCapabilities(){
		if (webCapabilities==null) {
			return DEFAULTCAPABILITIES;
		} else {
			return webCapabilities;
		}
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
	 * <p>Sets the path to the local directory <code>output</code> where results such as images and
	 * log files generated from running this service are written to.</p>
	 * @param output
	 */
	public void setOutputDir(String output) {
		outputDir = output;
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
	 * <p>Sets the virtual path to the local directory <code>output</code> where results such as
	 * images and log files generated from running this service are written to.
	 * @param output -  virtual path to the directory
	 */
	public void setVirtualOutputDir(String output) {
		virtualOutputDir = output;
	}

}
