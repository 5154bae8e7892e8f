/*
 * Loads per-root-folder settings once into a static map keyed by folder name and answers lookups
 * from it. The private constructor runs only for its side effect: it reads folder names from the
 * content store, splits each semicolon-separated config value into as many parts as there are
 * folders, and stores one six-slot Object array per folder. Every public accessor first triggers
 * that load if the volatile flag is still false, then reads its slot by folder name. The flag is
 * set even when loading fails, so a bad config leaves the map empty and is not retried.
 */
package com.esri.mcs.data;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.mcs.web.ConfigConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RootFolderInfo implements Serializable {
   
    private static final long serialVersionUID = 1L;
    
    private static final Logger MCS_LOGGER = Logger.getLogger(RootFolderInfo.class.getName());
    
    /**
     * Each value holds, by index: the type string or null, then "true" or "false" for thumbnails,
     * then a PackageType, then the create-node, create-type and view-node strings or null. The
     * accessors below rely on this order.
     */
    private static final Map<String, Object[]> ROOTFOLDER_INFOS = Collections.synchronizedMap(new HashMap<String, Object[]>());
    
    private static volatile boolean initialized = false;
    
    private RootFolderInfo() {
        if (MCS_LOGGER.isLoggable(Level.CONFIG)) {
            MCS_LOGGER.config("Intializing the Root Folder Info using the values specified in config file.");
        }
        // Stays -1 when the store yields no folders. As a split limit, -1 means no limit, and the
        // length check below then rejects the load because names is null.
        int len = -1;
        String[] names = null;
        RootFolders rootFolders = null;
        String[] types = null;
        Item.PackageType[] packageTypes = null;
        String[] thumbnails = null;
        String[] itemInfoXmlNodesCreate = null;
        String[] itemInfoXmlNodesCreateType = null;
        String[] itemInfoXmlNodesView = null;
        
        ContentStore store = ContentStore.newInstance();
        if (store != null) {
            rootFolders = store.getRootFolders();
            List<RootFolder> lRootFolders = null;
            if (rootFolders != null && (lRootFolders = rootFolders.getRootFolders()).size() > 0) {
                names = new String[lRootFolders.size()];
                len = names.length;
                for (int i = 0; i < names.length; i++) {
                    names[i] = lRootFolders.get(i).getName();
                }
            }
        }
        String value = ConfigConstants.CONTENT_ROOT_DIR_TYPES;
        if (value != null) {
            // A positive limit caps the part count at the folder count and keeps trailing empty
            // parts. With three folders, "a;b;c;d" gives "a", "b", "c;d" and "a;;" gives "a", "",
            // "", both of length 3. "a;b" gives only two parts and fails the check below.
            types = value.split(";", len);
        }
        value = ConfigConstants.CONTENT_ROOT_DIR_PACKAGE_TYPES;
        if (value != null) {
            String[] strPackageTypes = value.split(";", len);
            packageTypes = new Item.PackageType[strPackageTypes.length];
            if (strPackageTypes.length > 0) {
                // Each entry is trimmed and matched against the enum's toString text. An entry
                // that matches none leaves its slot null, which is stored as FILE.
                for (int i = 0; i < strPackageTypes.length; i++) {
                    for (Item.PackageType p : Item.PackageType.values()) {
                        if (p.toString().equals(strPackageTypes[i].trim()) || p.equals(strPackageTypes[i].trim())) {
                            packageTypes[i] = p;
                            break;
                        }
                    }
                }
            }
        }
        value = ConfigConstants.CONTENT_ROOT_DIR_INCLUDE_THUMBNAILS;
        if (value != null) {
            thumbnails = value.split(";", len);
        } else {
            // With no config value, arrays of null slots sized to the folder count are used, so
            // every folder gets the default: no thumbnail, or null node settings.
            thumbnails = new String[Math.max(len, 0)];
        }
        value = ConfigConstants.ITEMINFO_XML_NODES_CREATE;
        if (value != null) {
            itemInfoXmlNodesCreate = value.split(";", len);
        } else {
            itemInfoXmlNodesCreate = new String[Math.max(len, 0)];
        }
        value = ConfigConstants.ITEMINFO_XML_NODES_CREATE_TYPE;
        if (value != null) {
            itemInfoXmlNodesCreateType = value.split(";", len);
        } else {
            itemInfoXmlNodesCreateType = new String[Math.max(len, 0)];
        }
        value = ConfigConstants.ITEMINFO_XML_NODES_VIEW;
        if (value != null) {
            itemInfoXmlNodesView = value.split(";", len);
        } else {
            itemInfoXmlNodesView = new String[Math.max(len, 0)];
        }

        // Names, types, package types and thumbnails must all be present with one entry per
        // folder. The three item-info arrays are not checked here; the stored values guard their
        // index instead.
        if (names == null || types == null || packageTypes == null || thumbnails == null || (names != null && types.length != len) || packageTypes.length != len || thumbnails.length != len) {
            MCS_LOGGER.severe(new StringBuilder("Unable to load the Root folders").append(rootFolders).append(" information from config file. ").append("Make sure for all the root folders in the config file types, package types and thumbnail inclusion are mentioned. ").append("Check the following values, [").append(ConfigConstants.CONTENT_ROOT_DIR_NAMES).append("], [").append(ConfigConstants.CONTENT_ROOT_DIR_TYPES).append("], [").append(ConfigConstants.CONTENT_ROOT_DIR_PACKAGE_TYPES).append("], [").append(ConfigConstants.CONTENT_ROOT_DIR_INCLUDE_THUMBNAILS).append("].")
                    .toString());
        } else {
            for (int i = 0; i < len; i++) {
                // Blank strings are stored as null. The thumbnail slot is "true" only when
                // Boolean.valueOf accepts the text, that is "true" in any case: "TRUE" gives
                // "true", while "yes" or blank gives "false". Item-info arrays shorter than the
                // folder count yield null for the missing indexes.
                ROOTFOLDER_INFOS.put(names[i],
                        new Object[] {
                            WebUtil.isBlank(types[i]) ? null : types[i],
                            WebUtil.isBlank(thumbnails[i]) ? "false" : (Boolean.valueOf(thumbnails[i]) != Boolean.FALSE) ? "true" : "false",
                            packageTypes[i] == null ? Item.PackageType.FILE : packageTypes[i],
                            i >= itemInfoXmlNodesCreate.length || WebUtil.isBlank(itemInfoXmlNodesCreate[i]) ? null : itemInfoXmlNodesCreate[i], 
                            i >= itemInfoXmlNodesCreateType.length || WebUtil.isBlank(itemInfoXmlNodesCreateType[i]) ? null : itemInfoXmlNodesCreateType[i], 
                            i >= itemInfoXmlNodesView.length || WebUtil.isBlank(itemInfoXmlNodesView[i]) ? null : itemInfoXmlNodesView[i]
                        });
            }
        }
        // Set after the map is filled, on the failure path as well, so accessors never rebuild.
        // Until it is set, concurrent first callers may each run the load.
        initialized = true;
    }

    /**
     * Builds a fresh RootFolder for each stored name, in the map's hash iteration order rather
     * than config order. Returns null instead of an empty RootFolders, because that constructor
     * rejects empty lists.
     */
    public static RootFolders getRootFolders() {
        
        if (!initialized) {
            new RootFolderInfo();
        }

        List<RootFolder> lRootFolders = new ArrayList<RootFolder>();
        for (Map.Entry<String, Object[]> entry : ROOTFOLDER_INFOS.entrySet()) {
            lRootFolders.add(new RootFolder(entry.getKey()));
        }
        if (lRootFolders.isEmpty()) {
            return null;
        }
        return new RootFolders(lRootFolders);
    }
    
    /**
     * Finds a folder by its configured type string (slot 0), comparing exactly. The first match in
     * map iteration order wins; blank input or no match gives null.
     */
    public static RootFolder getRootFolder(String description) {
        
        if (WebUtil.isBlank(description)) {
            return null;
        }
        
        if (!initialized) {
            new RootFolderInfo();
        }
        
        RootFolders rootFolders = RootFolderInfo.getRootFolders();
        if (rootFolders != null && rootFolders.getRootFolders() != null) {
            for (RootFolder rootFolder : rootFolders.getRootFolders()) {
                if (description.equals(RootFolderInfo.getType(rootFolder))) {
                    return rootFolder;
                }
            }
        }
        
        return null;
    }
    
    public static String getType(RootFolder rootFolder) {
        
        if (rootFolder == null) {
            return null;
        }
        
        if (!initialized) {
            new RootFolderInfo();
        }

        // Lookup is by name only, so any RootFolder carrying a configured name works, and unknown
        // names give null.
        Object values[] = ROOTFOLDER_INFOS.get(rootFolder.getName());
        String value = null;
        if (values != null && values.length >= 1) {
            if (!WebUtil.isBlank(value = ((String) values[0]))) {
                return value;
            }
        }
        return null;
    }
    
    public static boolean isIncludeThumbnail(RootFolder rootFolder) {
        
        if (rootFolder == null) {
            return false;
        }
        
        if (!initialized) {
            new RootFolderInfo();
        }

        Object values[] = ROOTFOLDER_INFOS.get(rootFolder.getName());
        if (values != null && values.length >= 2) {
            // The slot holds "true" or "false" text, so this parses it back to the boolean.
            return Boolean.valueOf(((String)values[1]));
        } else {
            return false;
        }
    }
    
    public static Item.PackageType getPackageType(RootFolder rootFolder) {
        
        if (rootFolder == null) {
            return null;
        }
        
        if (!initialized) {
            new RootFolderInfo();
        }

        Object values[] = ROOTFOLDER_INFOS.get(rootFolder.getName());
        if (values != null && values.length >= 3) {
            // A known folder always has a package type here, because unmatched package types were
            // stored as FILE.
            return ((Item.PackageType)values[2]);
        } else {
            return null;
        }
    }
    
    public static String getItemInfoXmlDetailsToCreate(RootFolder rootFolder) {
        
        if (rootFolder == null) {
            return null;
        }
        
        if (!initialized) {
            new RootFolderInfo();
        }

        // The three item-info getters share this pattern: read one slot, and return null for
        // unknown folders or blank values.
        Object values[] = ROOTFOLDER_INFOS.get(rootFolder.getName());
        String value = null;
        if (values != null && values.length >= 4) {
            if (!WebUtil.isBlank(value = ((String) values[3]))) {
                return value;
            }
        }
        return null;
    }
    
    public static String getItemInfoXmlType(RootFolder rootFolder) {
        
        if (rootFolder == null) {
            return null;
        }
        
        if (!initialized) {
            new RootFolderInfo();
        }

        Object values[] = ROOTFOLDER_INFOS.get(rootFolder.getName());
        String value = null;
        if (values != null && values.length >= 5) {
            if (!WebUtil.isBlank(value = ((String) values[4]))) {
                return value;
            }
        }
        return null;
    }

    public static String getItemInfoXmlDetailsToView(RootFolder rootFolder) {
        
        if (rootFolder == null) {
            return null;
        }
        
        if (!initialized) {
            new RootFolderInfo();
        }

        Object values[] = ROOTFOLDER_INFOS.get(rootFolder.getName());
        String value = null;
        if (values != null && values.length >= 6) {
            if (!WebUtil.isBlank(value = ((String) values[5]))) {
                return value;
            }
        }
        return null;
    }
    
    /**
     * The folder must not be null, since its name is read directly. Each field goes through the
     * public getters, so this call also triggers the load; the type string is labelled Description
     * and the package type Type.
     */
    public static String toString(RootFolder rootFolder) {
        return new StringBuilder("[")
                .append("Name: ").append(rootFolder.getName()).append("; ")
                .append("Description: ").append(RootFolderInfo.getType(rootFolder)).append("; ")
                .append("Include Thumbnail: ").append(RootFolderInfo.isIncludeThumbnail(rootFolder)).append("; ")
                .append("Type: ").append(RootFolderInfo.getPackageType(rootFolder)).append("; ")
                .append("Item Info Xml Node(s) To Create: ").append(RootFolderInfo.getItemInfoXmlDetailsToCreate(rootFolder)).append("; ")
                .append("Item Info Xml Node(s) Type: ").append(RootFolderInfo.getItemInfoXmlType(rootFolder)).append("; ")
                .append("Item Info Xml Node(s) To View: ").append(RootFolderInfo.getItemInfoXmlDetailsToView(rootFolder))
                .append("]").toString();
    }
    
}
