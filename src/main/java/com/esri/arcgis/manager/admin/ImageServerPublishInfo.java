package com.esri.arcgis.manager.admin;

import java.util.Map;

public class ImageServerPublishInfo extends PublishInfo {
	private static final long serialVersionUID = 1L;
	String suggestedBatchSize = defaultBatchSize;
	String filePath;
	String raster;
	String connectionString;
	boolean sdeRaster;
	public static final String IMAGESERVER = "ImageServer";
	private static final String defaultBatchSize;
	public static final String DEFAULTCAPABILITIES = "Image,Metadata";

	/**
	 * Image service output directory.
	 */
	private String outputDir;

	/**
	 * Image service virtual output directory.
	 */
	private String virtualOutputDir;

	/**
	 * Image service properties.
	 */
	private Map<String, String> properties;

	@Override
	public String getName() {
		String layerName = name;
		if (!sdeRaster) {
			if ((name == null) || name.equals("")) {
				if (filePath != null) {
					String fileName;
					if (filePath.indexOf("/") >= 0) {
						int slashPointer = filePath.lastIndexOf("/");
						fileName = filePath.substring(slashPointer + 1);
						if (PublishInfo.sharedCounter != 0)
						{
							slashPointer = filePath.lastIndexOf("\\");
							fileName = filePath.substring(slashPointer + 1);
						}
					} else {
						int slashPointer = filePath.lastIndexOf("\\");
						fileName = filePath.substring(slashPointer + 1);
					}

					if (folder == null) {
						layerName = fileName;
					} else {
						if (fileName.lastIndexOf(".") != -1) {
							fileName = fileName.substring(0, fileName.lastIndexOf("."));
						}
						if (folder.equals("/") || folder.equals("")) {
							layerName = fileName;
						} else {
							layerName = folder + "/" + fileName;
						}
					}
				}
			} else {
				if (folder == null) {
					layerName = name;
				} else {
					if (folder.equals("/") || folder.equals("")) {
						layerName = name;
					} else {
						layerName = folder + "/" + name;
					}
				}
			}
		} else {
			if (raster != null) {
				if ((name == null) || name.equals("")) {
					if (folder == null) {
						layerName = raster;
					} else {
						if (folder.equals("/") || folder.equals("")) {
							layerName = raster;
						} else {
							layerName = folder + "/" + raster;
						}
					}
				} else {
					if (folder == null) {
						layerName = name;
					} else {
						if (folder.equals("/") || folder.equals("")) {
							layerName = name;
						} else {
							layerName = folder + "/" + name;
						}
					}
				}
			}
		}

		return layerName;
	}

	@Override
	public String getType() {
		return IMAGESERVER;
	}

	/**
	 * @return whether we are using a SDE raster or not
	 */
	public boolean isSdeRaster() {
		return sdeRaster;
	}

	/**
	 * @param sdeRaster
	 *            whether we are using a SDE raster or not
	 */
	public void setSdeRaster(boolean sdeRaster) {
		this.sdeRaster = sdeRaster;
	}

	/**
	 * @return Connection string of the SDE connection
	 */
	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * @param connectionString
	 *            Connection string of the SDE connection
	 */
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	/**
	 * @return suggested batch size
	 */
	public String getSuggestedBatchSize() {
		return suggestedBatchSize;
	}

	/**
	 * @param suggestedBatchSize
	 *            suggested batch size
	 */
	public void setSuggestedBatchSize(String suggestedBatchSize) {
		this.suggestedBatchSize = suggestedBatchSize;
	}

	/**
	 * @return path to the image service file
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath
	 *            path to the image service file
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return name of the raster dataset
	 */
	public String getRaster() {
		return raster;
	}

	/**
	 * @param raster
	 *            name of the raster dataset
	 */
	public void setRaster(String raster) {
		this.raster = raster;
	}

	@Override
	public String getWebCapabilities() {
		return webCapabilities == null ? DEFAULTCAPABILITIES : webCapabilities;
	}

	/**
	 * Getter method for the output directory of the image service.
	 * 
	 * @return The output directory of the image service.
	 */
	public String getOutputDir() {
		return outputDir;
	}

	/**
	 * Setter method for the output directory of the image service.
	 * 
	 * @param outputDir
	 *            The output directory of the image service.
	 */
	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Getter method for the virtual output directory of the image service.
	 * 
	 * @return The virtual output directory of the image service.
	 */
	public String getVirtualOutputDir() {
		return virtualOutputDir;
	}

	/**
	 * Setter method for the virtual output directory of the image service.
	 * 
	 * @param virtualOutputDir
	 *            The virtual output directory of the image service.
	 */
	public void setVirtualOutputDir(String virtualOutputDir) {
		this.virtualOutputDir = virtualOutputDir;
	}

	/**
	 * Getter method for the image service's properties.
	 * 
	 * @return The image service's properties.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Setter method for the image service's properties.
	 * 
	 * @param properties
	 *            The image service's properties.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return description;
	}

	// XOR-decodes the obfuscated default batch size
	static {
		char[] charArray = "".toCharArray();
		int keychiper = 0;
		do {
			char ch = charArray[keychiper];
			switch (keychiper % 5) {
			case 0: ch ^= 28; break;
			case 1: ch ^= 7; break;
			case 2: ch ^= 98; break;
			case 3: ch ^= 88; break;
			default: ch ^= 80;
			}
			charArray[keychiper] = ch;
			keychiper += 1;
		} while (keychiper < charArray.length);
		defaultBatchSize = new String(charArray).intern();
	}
}
