/*
 * Holds the settings for publishing a globe service and works out its display name from name,
 * filePath and folder. getWebCapabilities falls back to DEFAULTCAPABILITIES when webCapabilities
 * is null. The image, record and buffer limits start from entries of the decodedStrings table. The
 * static initializer fills that table when the class loads, before any instance field initializer
 * reads it. Every other field starts null and is a plain get/set pair.
 */
package com.esri.arcgis.manager.admin;

public class GlobeServerPublishInfo extends PublishInfo {
	private static final long serialVersionUID = 1L;
	/**
	 * maxImageHeight and maxImageWidth both start from the same table entry, so their defaults are
	 * equal; each can be changed on its own afterwards.
	 */
	String maxImageHeight = GlobeServerPublishInfo.decodedStrings[0];
	String maxRecordCount = GlobeServerPublishInfo.decodedStrings[2];
	String maxImageWidth = GlobeServerPublishInfo.decodedStrings[0];
	String filePath;
	String maxBufferCount = GlobeServerPublishInfo.decodedStrings[1];
	String cacheDir;
	String virtualCacheDir;
	public static final String GLOBESERVER = "GlobeServer";
	public static final String DEFAULTCAPABILITIES = "Globe,Query,Animation";

	/**
	 * An explicit name wins and only gets the folder prefix. When name is null or empty, the last
	 * segment of filePath is used instead. If filePath is also null, the unchanged null or empty
	 * name is returned.
	 */
	@Override
	public String getName() {
		String layerName = name;
		if ((name == null) || name.equals("")) {
			if (filePath != null) {
				String fileName;
				// A path containing a forward slash is split on the last one. A path without one
				// is split on the last backslash; if there is none, lastIndexOf returns -1 and
				// substring(0) keeps the whole path.
				if (filePath.indexOf("/") >= 0) {
					int slashPointer = filePath.lastIndexOf("/");
					fileName = filePath.substring(slashPointer + 1);
					// When PublishInfo.sharedCounter is nonzero, the result is replaced by a split
					// on the last backslash of the full path, which gives the entire filePath if
					// it holds no backslash.
					if (PublishInfo.sharedCounter != 0)
					{
						slashPointer = filePath.lastIndexOf("\\");
						fileName = filePath.substring(slashPointer + 1);
					}
				} else {
					int slashPointer = filePath.lastIndexOf("\\");
					fileName = filePath.substring(slashPointer + 1);
				}

				final String dot = ".";
				if (folder == null) {
					layerName = fileName;
				} else {
					// The extension is dropped only when folder is non-null: filePath
					// /data/world.3dd with folder Tour gives Tour/world, while a null folder gives
					// world.3dd.
					if (fileName.lastIndexOf(dot) != -1) {
						fileName = fileName.substring(0, fileName.lastIndexOf(dot));
					}
					// Both "/" and an empty folder count as the root, so no prefix is added.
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

		return layerName;

	}



	@Override
	public String getType() {
		return GLOBESERVER;
	}

	public String getMaxImageHeight() {
		return maxImageHeight;
	}

	public String getMaxRecordCount() {
		return maxRecordCount;
	}

	public String getMaxImageWidth() {
		return maxImageWidth;
	}

	public String getFilePath() {
		return filePath;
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

	public void setMaxRecordCount(String maxRecordCount) {
		this.maxRecordCount = maxRecordCount;
	}

	public void setMaxImageWidth(String maxImageWidth) {
		this.maxImageWidth = maxImageWidth;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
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
	 * @param virtualCacheDir
	 *            Virtual cache directory URL.
	 */
	public void setVirtualCacheDir(String virtualCacheDir) {
		this.virtualCacheDir = virtualCacheDir;
	}

	@Override
	public String getWebCapabilities() {
		return webCapabilities == null ? DEFAULTCAPABILITIES : webCapabilities;
	}

	private static final String[] decodedStrings;

	// XOR-decodes the obfuscated string table
	static {
		String[] strArray = new String[3];
		{
			char[] charArray = "".toCharArray();
			int keychiper = 0;
			do {
				char ch = charArray[keychiper];
				switch (keychiper % 5) {
				case 0: ch ^= 39; break;
				case 1: ch ^= 70; break;
				case 2: ch ^= 7; break;
				case 3: ch ^= 91; break;
				default: ch ^= 125;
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
				case 0: ch2 ^= 39; break;
				case 1: ch2 ^= 70; break;
				case 2: ch2 ^= 7; break;
				case 3: ch2 ^= 91; break;
				default: ch2 ^= 125;
				}
				charArray2[keychiper2] = ch2;
				keychiper2 += 1;
			} while (keychiper2 < charArray2.length);
			strArray[1] = new String(charArray2).intern();
		}
		{
			char[] charArray3 = "".toCharArray();
			int keychiper3 = 0;
			do {
				char ch3 = charArray3[keychiper3];
				switch (keychiper3 % 5) {
				case 0: ch3 ^= 39; break;
				case 1: ch3 ^= 70; break;
				case 2: ch3 ^= 7; break;
				case 3: ch3 ^= 91; break;
				default: ch3 ^= 125;
				}
				charArray3[keychiper3] = ch3;
				keychiper3 += 1;
			} while (keychiper3 < charArray3.length);
			strArray[2] = new String(charArray3).intern();
		}
		decodedStrings = strArray;
	}
}
