/*
 * Holds the settings for publishing a geocoding service and derives its service name from the
 * locator. The batch and result size settings start from a static defaults array. getName branches
 * on sdeLocator. A file locator is cut to its last path segment and, when a folder is set, loses
 * its extension. An SDE locator is used whole. Both branches let a non-empty explicit name win,
 * and both fall back to the inherited name when locator is null. getWebCapabilities falls back to
 * forward and reverse geocoding.
 */
package com.esri.arcgis.manager.admin;

public class ArcGISGeocodeServerPublishInfo extends ArcGISServerPublishInfo {
    String locatorWorkspacePath;
    /**
     * suggestedBatchSize and maxBatchSize below both start from defaults[1], while maxResultSize
     * starts from defaults[0].
     */
    String locator, suggestedBatchSize = defaults[1];
    String locatorConnectionString;
    boolean sdeLocator;
    String maxBatchSize = defaults[1];
    String maxResultSize = defaults[0];

    public static final String GEOCODESERVER = "GeocodeServer";
    public static final String DEFAULTCAPABILITIES ="Geocode,ReverseGeocode";
    /**
     * Although it is declared after the instance fields that read it, this static array is filled
     * at class load, before any constructor runs its instance initializers.
     */
    private static final String[] defaults = new String[]{decode(""), decode("")};

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with a key chosen by its position modulo 5, so the five keys
            // cycle every five characters, and the result is interned.
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String getName(){
        // In either branch, a null locator skips the derivation and the method drops to the final
        // return of the inherited name.
        if (!sdeLocator) {
            if (locator != null) {
                if (name != null && !name.equals("")) {
                    if (folder == null)
                        return name;
                    else if (folder.equals("/") || folder.equals(""))
                        return name;
                    else
                        return folder + "/" + name;
                }
                // This local shadows the inherited name field and starts as the full locator path.
                String name = this.locator;
                int index = -1;
                // After a forward slash, the last segment is kept; useBackslashPaths switches to
                // the segment after the last backslash of the full locator string.
                if (this.locator.indexOf("/") >= 0) {
                    index = this.locator.lastIndexOf("/");
                    name = this.locator.substring(index + 1);
                    if(ArcGISServerPublishInfo.useBackslashPaths) {
                        index = this.locator.lastIndexOf("\\");
                        name = this.locator.substring(index + 1);
                    }
                } else {
                    index = this.locator.lastIndexOf("\\");
                    name = this.locator.substring(index + 1);
                }
                if (folder == null)
                    return name;
                else {
                    // For example, the locator "C:\loc\Streets.loc" with folder "Geo" gives
                    // "Geo/Streets"; with a null folder, the result stays "Streets.loc".
                    if (name.lastIndexOf(".") != -1)
                        name = name.substring(0, name.lastIndexOf("."));
                    if (folder.equals("/") || folder.equals(""))
                        return name;
                    else
                        return folder + "/" + name;
                }
            }
        } else {
            if (locator != null) {
                if (name != null && !name.equals("")) {
                    if (folder == null)
                        return name;
                    else if (folder.equals("/") || folder.equals(""))
                        return name;
                    else
                        return folder + "/" + name;
                }
                // An SDE locator is used whole, with no splitting and no extension removal, so
                // "gis.Streets" with folder "Geo" gives "Geo/gis.Streets".
                if (folder == null)
                    return locator;
                else if (folder.equals("/") || folder.equals(""))
                    return locator;
                else {
                    return folder + "/" + locator;
                }
            }
        }

        // This is reached only when locator is null in either branch, returning the inherited
        // field as is.
        return name;
    }

    @Override
    public String getType() {
        return GEOCODESERVER;
    }

    public boolean isSdeLocator() {
        return sdeLocator;
    }

    public void setSdeLocator(boolean sdeLocator) {
        this.sdeLocator = sdeLocator;
    }

    /**
     * getName does not read this value or the workspace path; both are only stored for callers.
     */
    public String getLocatorConnectionString() {
        return locatorConnectionString;
    }
    public void setLocatorConnectionString(String locatorConnectionString) {
        this.locatorConnectionString = locatorConnectionString;
    }

    public String getSuggestedBatchSize() {
        return suggestedBatchSize;
    }

    public void setSuggestedBatchSize(String suggestedBatchSize) {
        this.suggestedBatchSize = suggestedBatchSize;
    }

    public String getLocatorWorkspacePath() {
        return locatorWorkspacePath;
    }

    public void setLocatorWorkspacePath(String locatorWorkspacePath) {
        this.locatorWorkspacePath = locatorWorkspacePath;
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    public String getMaxResultSize() {
        return maxResultSize;
    }

    public void setMaxResultSize(String maxResultSize) {
        this.maxResultSize = maxResultSize;
    }

    public void setMaxBatchSize(String maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public String getMaxBatchSize() {
        return maxBatchSize;
    }

    @Override
    public String getWebCapabilities() {
        // Only null selects the geocoding defaults; an empty string is returned unchanged.
        if(webCapabilities ==null)
            return DEFAULTCAPABILITIES;
        else
            return webCapabilities;

    }

}
