package com.esri.arcgis.manager.admin;

public class GeocodeServerPublishInfo extends PublishInfo {
	private static final long serialVersionUID = 1L;
	String suggestedBatchSize = GeocodeServerPublishInfo.decodedStrings[1];
	String locatorWorkspacePath;
	String locator;
	String maxResultSize = GeocodeServerPublishInfo.decodedStrings[0];
	boolean sdeLocator;
	String locatorConnectionString;
	public static final String GEOCODESERVER = "GeocodeServer";
	String maxBatchSize = GeocodeServerPublishInfo.decodedStrings[1];
	public static final String DEFAULTCAPABILITIES = "Geocode,ReverseGeocode";

	@Override
	public String getName() {
		String layerName = name;
		if (!sdeLocator) {
			if (locator != null) {
				if ((name == null) || name.equals("")) {
					String name;
					if (locator.indexOf("/") >= 0) {// Unix
						int slashPointer = locator.lastIndexOf("/");
						name = locator.substring(slashPointer + 1);
						if (PublishInfo.sharedCounter != 0)
						{
							// Windows
							slashPointer = locator.lastIndexOf("\\");
							name = locator.substring(slashPointer + 1);
						}
					} else {
						int slashPointer = locator.lastIndexOf("\\");
						name = locator.substring(slashPointer + 1);
					}
					if (folder == null) {
						layerName = name;
					} else {
						if (name.lastIndexOf(".") != -1) {
							name = name.substring(0, name.lastIndexOf("."));
						}
						if (folder.equals("/") || folder.equals("")) {
							layerName = name;
						} else {
							layerName = folder + "/" + name;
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
		} else {
			if (locator != null) {
				if ((name == null) || name.equals("")) {
					if (folder == null) {
						layerName = locator;
					} else {
						if (folder.equals("/") || folder.equals("")) {
							layerName = locator;
						} else {
							layerName = folder + "/" + locator;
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
		return GEOCODESERVER;
	}

	/**
	 * Returns true if this is an SDE locator.
	 * 
	 * @return true if this is an SDE locator.
	 */
	public boolean isSdeLocator() {
		return sdeLocator;
	}

	/**
	 * Sets if this is an SDE locator.
	 * 
	 * @param sdeLocator
	 *            if this is an SDE locator.
	 */
	public void setSdeLocator(boolean sdeLocator) {
		this.sdeLocator = sdeLocator;
	}

	/**
	 * Connection string for an SDE locator.
	 * 
	 * @return Connection string for an SDE locator.
	 */
	public String getLocatorConnectionString() {
		return locatorConnectionString;
	}

	/**
	 * Set Connection string for an SDE locator.
	 * 
	 * @param locatorConnectionString
	 *            Connection string for an SDE locator.
	 */
	public void setLocatorConnectionString(String locatorConnectionString) {
		this.locatorConnectionString = locatorConnectionString;
	}

	/**
	 * Number of records to fetch at a time for calculations between the client
	 * and server.
	 * 
	 * @return Number of records to fetch at a time for calculations between the
	 *         client and server.
	 */
	public String getSuggestedBatchSize() {
		return suggestedBatchSize;
	}

	/**
	 * Set Number of records to fetch at a time for calculations between the
	 * client and server.
	 * 
	 * @param suggestedBatchSize
	 *            Number of records to fetch at a time for calculations between
	 *            the client and server.
	 */
	public void setSuggestedBatchSize(String suggestedBatchSize) {
		this.suggestedBatchSize = suggestedBatchSize;
	}

	/**
	 * Workspace path where locator resides.
	 * 
	 * @return Workspace path where locator resides.
	 */
	public String getLocatorWorkspacePath() {
		return locatorWorkspacePath;
	}

	/**
	 * Set Workspace path where locator resides.
	 * 
	 * @param locatorWorkspacePath
	 *            Workspace path where locator resides.
	 */
	public void setLocatorWorkspacePath(String locatorWorkspacePath) {
		this.locatorWorkspacePath = locatorWorkspacePath;
	}

	/**
	 * Name of the locator service.
	 * 
	 * @return Name of the locator service.
	 */
	public String getLocator() {
		return locator;
	}

	/**
	 * Set name of the locator service.
	 * 
	 * @param locator
	 *            name of the locator service.
	 */
	public void setLocator(String locator) {
		this.locator = locator;
	}

	/**
	 * MaxResultSize that the Geocode Service can return.
	 * 
	 * @return MaxResultSize that the Geocode Service can return.
	 */
	public String getMaxResultSize() {
		return maxResultSize;
	}

	/**
	 * Set MaxResultSize that the Geocode Service can return.
	 * 
	 * @param maxResultSize
	 *            MaxResultSize that the Geocode Service can return.
	 */
	public void setMaxResultSize(String maxResultSize) {
		this.maxResultSize = maxResultSize;
	}

	/**
	 * Set MaxBatchSize that the Geocode Service can process.
	 * 
	 * @param maxBatchSize
	 *            MaxBatchSize that the Geocode Service can process.
	 */
	public void setMaxBatchSize(String maxBatchSize) {
		this.maxBatchSize = maxBatchSize;
	}

	/**
	 * MaxBatchSize that the Geocode Service can process.
	 * 
	 * @return MaxBatchSize that the Geocode Service can process.
	 */
	public String getMaxBatchSize() {
		return maxBatchSize;
	}

	@Override
	public String getWebCapabilities() {
		return webCapabilities == null ? DEFAULTCAPABILITIES : webCapabilities;
	}

	private static final String[] decodedStrings;

	// XOR-decodes the obfuscated string table
	static {
		String[] strArray = new String[2];
		{
			char[] charArray = "".toCharArray();
			int keychiper = 0;
			do {
				char ch = charArray[keychiper];
				switch (keychiper % 5) {
				case 0: ch ^= 28; break;
				case 1: ch ^= 98; break;
				case 2: ch ^= 6; break;
				case 3: ch ^= 29; break;
				default: ch ^= 7;
				}
				charArray[keychiper] = ch;
				keychiper += 1;
			} while (keychiper < charArray.length);
			strArray[0] = new String(charArray).intern();
		}
		{
			char[] charArray2 = "".toCharArray();
			int keychiper2 = 0;
			do {
				char ch2 = charArray2[keychiper2];
				switch (keychiper2 % 5) {
				case 0: ch2 ^= 28; break;
				case 1: ch2 ^= 98; break;
				case 2: ch2 ^= 6; break;
				case 3: ch2 ^= 29; break;
				default: ch2 ^= 7;
				}
				charArray2[keychiper2] = ch2;
				keychiper2 += 1;
			} while (keychiper2 < charArray2.length);
			strArray[1] = new String(charArray2).intern();
		}
		decodedStrings = strArray;
	}

}
