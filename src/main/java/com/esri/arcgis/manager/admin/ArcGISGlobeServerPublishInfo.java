/*
 * Holds the settings for publishing a globe service and derives its service name from the globe
 * document path. The record, buffer and image size limits start from a static defaults array, and
 * the image width and height share one entry. getName lets a non-empty explicit name win.
 * Otherwise it takes the last segment of filePath and prefixes the folder unless the folder is
 * null, "/" or empty. getWebCapabilities falls back to globe, query and animation when none are
 * set.
 */
package com.esri.arcgis.manager.admin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArcGISGlobeServerPublishInfo extends ArcGISServerPublishInfo {

    /**
     * maxImageWidth and maxImageHeight below both start from defaults[2], so they begin equal.
     */
    String maxRecordCount = defaults[0];
    String maxBufferCount = defaults[1];
    String maxImageWidth = defaults[2];
    String maxImageHeight = defaults[2];
    public static final String GLOBESERVER = "GlobeServer";
    public static final String DEFAULTCAPABILITIES ="Globe,Query,Animation";
    String filePath, cacheDir, virtualCacheDir;
    /**
     * This static array is filled at class load, before the instance initializers above read it in
     * any constructor.
     */
    private static final String[] defaults = new String[]{decode(""), decode(""), decode("")};

    private static Log log = LogFactory.getLog(ArcGISGlobeServerPublishInfo.class);

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with a key chosen by its position modulo 5, and the first
            // two keys are the same, so the cycle has only four distinct values; the result is
            // interned.
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String getName(){
        // A non-empty explicit name wins over filePath, and a "/" or "" folder adds no prefix.
        if (name != null && !name.equals("")) {
            if (folder == null)
                return name;
            else if (folder.equals("/") || folder.equals(""))
                return name;
            else
                return folder + "/" + name;
        } else if (filePath != null) {
            // This local shadows the inherited field and starts as the full file path.
            String name = filePath;
            int index = -1;
            // A forward slash picks the segment after the last one; useBackslashPaths then takes
            // the segment after the last backslash of the whole path.
            if (filePath.indexOf("/") >= 0) {
                index = filePath.lastIndexOf("/");
                name = filePath.substring(index + 1);
                if(ArcGISServerPublishInfo.useBackslashPaths) {
                    index = filePath.lastIndexOf("\\");
                    name = filePath.substring(index + 1);
                }
            } else {
                // With no backslash either, lastIndexOf gives -1 and the whole path is kept.
                index = filePath.lastIndexOf("\\");
                name = filePath.substring(index + 1);
            }

            if (folder == null)
                return name;
            else {
                // For example, "E:\globes\World.3dd" with folder "Earth" gives "Earth/World"; with
                // a null folder, the name stays "World.3dd".
                if (name.lastIndexOf(".") != -1)
                    name = name.substring(0, name.lastIndexOf("."));
                if (folder.equals("/") || folder.equals(""))
                    return name;
                else
                    return folder + "/" + name;
            }
        }
        // This is reached when the explicit name is null or empty and filePath is null, returning
        // the inherited field unchanged.
        return name;

 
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

    public void setVirtualCacheDir(String virtualCacheDir) {
        this.virtualCacheDir = virtualCacheDir;
    }

    @Override
    public String getWebCapabilities() {
        // Only null selects the default globe capabilities; an empty string is returned unchanged.
        if(webCapabilities ==null)
            return DEFAULTCAPABILITIES;
        else
            return webCapabilities;

    }


}
