/*
 * Holds the settings for publishing a geodata service and derives its service name. getName has
 * three routes. An SDE connection whose connectionType is not "map" is named from its explicit
 * name or from a fixed prefix plus the first parsed part of the connection string. Otherwise, a
 * set filePath yields the explicit name or the file name from that path. Failing both, the
 * inherited name comes back. The folder rule matches the other publish infos: a null, "/" or empty
 * folder adds no prefix. getWebCapabilities falls back to query and extraction.
 */
package com.esri.arcgis.manager.admin;

import com.esri.arcgis.manager.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArcGISGeoDataServerPublishInfo extends ArcGISServerPublishInfo {

    public String connectionString;
    private String maximumRecords = defaultMaximumRecords;
    String outputDir;
    String virtualOutputDir;
    String outputDirDescription;
    private String filePath;
    /**
     * Together with connectionType, this flag picks which naming route getName takes.
     */
    boolean sdeConnection;
    /**
     * Starts as the database constant, so an SDE connection takes the SDE naming route until the
     * type is set to "map".
     */
    private String connectionType = CONNECTION_TYPE_DATABASE;
    public static final String GEODATASERVER = "GeoDataServer";
    public static final String CONNECTION_TYPE_MAP = "map";
    public static final String CONNECTION_TYPE_DATABASE = "";
    private static final String sdeNamePrefix;
    public static final String DEFAULTCAPABILITIES ="Query,Extraction";
    private String dataFrame;
    public static final String ACTIVEDATAFRAME = "Active Data Frame";
    private static final String defaultMaximumRecords;
    private static Log log;

    static {
        // The static block runs once when the class loads, before any instance initializer, so
        // maximumRecords above already reads the filled default.
        defaultMaximumRecords = decode("");
        sdeNamePrefix = decode("");
        log = LogFactory.getLog(ArcGISGeoDataServerPublishInfo.class);
    }

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with a key chosen by its position modulo 5, so the five keys
            // repeat every five characters; the result is interned so that equal values share one
            // instance.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String getName(){
        // An SDE connection with the map type skips this branch and is named from filePath
        // instead; connectionType must not be null here, or equals throws.
        if (sdeConnection && !connectionType.equals(CONNECTION_TYPE_MAP)) {
            if (name != null && (name == null || !name.equals(""))) {
                if (folder == null)
                    return name;
                else if (folder.equals("/") || folder.equals(""))
                    return name;
                else
                    return folder + "/" + name;
            } else {
                // The first element of the parsed connection string, with the fixed prefix in
                // front, becomes the default name, which is then joined to the folder by the same
                // root rule.
                String[] connArr = Util.parseSDEConnectionString(connectionString);
                String name = sdeNamePrefix + connArr[0];
                if (folder == null)
                    return name;
                else if (folder.equals("/") || folder.equals(""))
                    return name;
                else
                    return folder + "/" + name;
            }
        } else if (filePath != null) {
            // Even for file-based sources, a non-empty explicit name takes priority over the path.
            if (name != null && !name.equals("")) {
                if (folder == null)
                    return name;
                else if (folder.equals("/") || folder.equals(""))
                    return name;
                else
                    return folder + "/" + name;
            }

            // The local name shadows the field; it starts as the full path and is cut down to the
            // last path segment below.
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
                index = filePath.lastIndexOf("\\");
                name = filePath.substring(index + 1);
            }

            if (folder == null)
                return name;
            else {
                // For example, with folder "Data", the path "D:\gdb\Parcels.gdb" gives
                // "Data/Parcels"; with a null folder, the name stays "Parcels.gdb".
                if (name.lastIndexOf(".") != -1)
                    name = name.substring(0, name.lastIndexOf("."));
                if (folder.equals("/") || folder.equals(""))
                    return name;
                else
                    return folder + "/" + name;
            }
        }
        // This is reached when neither the SDE route nor a filePath applies, and the inherited
        // name is returned as is, possibly null.
        return name;
    }

    @Override
    public String getType() {
        return GEODATASERVER;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConnectionString(){
        return connectionString;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public String getOutputDirDescription() {
        return outputDirDescription;
    }

    public void setOutputDirDescription(String outputDirDescription) {
        this.outputDirDescription = outputDirDescription;
    }

    public String getVirtualOutputDir() {
        return virtualOutputDir;
    }

    public boolean isSdeConnection() {
        return sdeConnection;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getConnectionType() {
        return connectionType;
    }

    /**
     * This getter pairs with setMaximumRecordCount, not with a setter of the matching name.
     */
    public String getMaximumRecords() {
        return maximumRecords;
    }

    public String getDataFrame() {
        return dataFrame;
    }

    public void setVirtualOutputDir(String virtualOutputDir) {
        this.virtualOutputDir = virtualOutputDir;
    }

    public void setSdeConnection(boolean sdeConnection) {
        this.sdeConnection = sdeConnection;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setDataFrame(String dataFrame) {
        this.dataFrame = dataFrame;
    }

    public void setMaximumRecordCount(String maximumRecords) {
        this.maximumRecords = maximumRecords;
    }

    @Override
    public String getWebCapabilities() {
        // Only null selects the default capabilities; an empty string is returned unchanged.
        if(webCapabilities ==null)
            return DEFAULTCAPABILITIES;
        else
            return webCapabilities;
    }
}
