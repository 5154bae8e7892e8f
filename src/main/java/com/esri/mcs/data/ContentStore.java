package com.esri.mcs.data;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.mcs.web.ConfigConstants;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Content Store class.
 *
 */
public abstract class ContentStore implements Serializable {

    private static final long serialVersionUID = 0x1L;

    private static final Logger MCS_LOGGER = Logger.getLogger(ContentStore.class.getName());

    /**
     * The default content store implementation class name.
     */
    public static final String DEFAULT_STORE_IMPL_CLASS = "com.esri.mcs.data.FileSystemStoreImpl";

    /**  Creates a new instance of ContentStore class.  */
    protected ContentStore() {
    }

    /**
     *  Returns an instance of {@link ContentStore} by constructing an instance of the
     *  specified class name. If a class name is not specified then default class name is used.
     *
     * @return ContentStore instance.
     *
     */
    public static ContentStore newInstance() {
        // Never throws: any failure while loading or constructing the class is logged and
        // swallowed, and null is returned, so callers must check the result.
        ContentStore newInstance = null;
        try {
            String value = ConfigConstants.CONTENT_STORE_DEFAULT_IMPL;
            if (WebUtil.isBlank(value)) {
                value = DEFAULT_STORE_IMPL_CLASS;
            }

            // The setting may carry constructor attributes in braces after the class name. For
            // example "com.esri.mcs.data.FileSystemStoreImpl{a=1,b=2}" loads that class and calls
            // its Map constructor with {a=1, b=2}.
            int startBrace = value.indexOf('{');
            int endBrace = value.indexOf('}');
            if (startBrace > -1 && endBrace > -1) {
                String strKeyValues = value.substring(startBrace + 1, endBrace);
                if (!WebUtil.isBlank(strKeyValues)) {
                    String[] keyValues = strKeyValues.split(",");
                    if (keyValues.length > 0) {
                        Map<String, String> attributes = new LinkedHashMap<String, String>(keyValues.length);
                        for (String keyValue : keyValues) {
                            // Pairs without '=' are dropped, and a value runs from the first '='
                            // to the end, so "k=a=b" maps k to "a=b". Keys and values are not
                            // trimmed, so a space after a comma becomes part of the next key. A
                            // repeated key keeps its last value, and insertion order is preserved.
                            if (keyValue.indexOf('=') > -1) {
                                attributes.put(keyValue.substring(0, keyValue.indexOf('=')), keyValue.substring(keyValue.indexOf('=') + 1));
                            }
                        }
                        // If no pair survives, the Map constructor is skipped and the no-arg
                        // constructor below is used instead. If the Map constructor itself fails,
                        // control goes to the catch and null is returned, with no fallback.
                        if (!attributes.isEmpty()) {
                            newInstance = (ContentStore)Class.forName(value.substring(0, startBrace))
                                    .getConstructor(Map.class).newInstance(attributes );
                        }
                    }
                }
                // strip the attribute block to get the class name
                value = value.substring(0, startBrace);
            }
            // Reached when there are no usable attributes or no braces at all; the class then
            // needs an accessible no-arg constructor.
            if (newInstance == null) {
                newInstance = (ContentStore)Class.forName(value).newInstance();
            }
        } catch (Exception e) {
            MCS_LOGGER.log(Level.SEVERE, "Unable to create the content store returning null.", e);
            newInstance = null;
        }
        return newInstance;
    }

    /**
     * Creates a root folder and does the required setup.
     *
     * @param rootFolder - the root folder.
     *
     * @return <code>true</code> if the root folder is created; <code>false</code> otherwise.
     */
    public abstract boolean createRootFolder(RootFolder rootFolder);

    /**
     * Check whether the root folder exists.
     *
     * @param rootFolder - the root folder.
     *
     * @return <code>true</code> if the root folder exists; <code>false</code> otherwise.
     */
    public abstract boolean isRootFolderExist(RootFolder rootFolder);

    /**
     * Get the root folders.
     *
     * @return - the list of root folders.
     */
    public abstract RootFolders getRootFolders();

    /**
     * Deletes the root folder.
     *
     * @param rootFolder - the root folder.
     *
     * @return <code>true</code> if the root folder is deleted; <code>false</code> otherwise.
     */
    public abstract boolean deleteRootFolder(RootFolder rootFolder);

    /**
     * Creates a folder and does the required setup.
     *
     * @param folder - the folder.
     *
     * @return <code>true</code> if the folder is created; <code>false</code> otherwise.
     */
    public abstract boolean createFolder(Folder folder);

    /**
     * Check whether the folder exists.
     *
     * @param folder - the folder.
     *
     * @return <code>true</code> if the folder exists; <code>false</code> otherwise.
     */
    public abstract boolean isFolderExist(Folder folder);

    /**
     * Get the folders for the requested user.
     *
     * @param parentFolder - the parent folder.
     *
     * @return - the list of folders.
     */
    public abstract Folders getFolders(Folder parentFolder);

    /**
     * Deletes the folder.
     *
     * @param folder - the folder.
     *
     * @return <code>true</code> if the folder is deleted; <code>false</code> otherwise.
     */
    public abstract boolean deleteFolder(Folder folder);

    /**
     * Get the items for the requested user.
     *
     * @param folder - the folder.
     * @param contextPath - the context path.
     *
     * @return - the list of items.
     */
    public abstract Items getItems(Folder folder, String contextPath);

    /**
     * Get the item for the requested name.
     *
     * @param folder - the folder.
     * @param packageName - the package name.
     * @param contextPath - the context path.
     *
     * @return - the item for the requested name.
     */
    public abstract Item getItemByName(Folder folder, String packageName, String contextPath);

    /**
     * Get the MCS item for the requested item id.
     *
     * @param itemId - the item id.
     * @param contextPath - the context path.
     *
     * @return - the MCS item for the requested item id.
     */
    public abstract Item getItem(String itemId, String contextPath);

    /**
     * Get the MCS item folders for the requested user and root folder type.
     *
     * @param contextPath - the context path.
     *
     * @return - the MCS item folders.
     */
    public abstract ItemFolders getItemsInRootFolders(String contextPath);

    /**
     * Get the MCS item folders for the requested user and root folder type.
     *
     * @param parentFolder - the parent folder.
     * @param contextPath - the context path.
     *
     * @return - the MCS item folders.
     */
    public abstract ItemFolders getItemsInRootFolder(RootFolder parentFolder, String contextPath);

    /**
     * Creates an item and does the required setup.
     *
     * @param item - the MCS item.
     *
     * @return <code>true</code> if the item is created; <code>false</code> otherwise.
     */
    public abstract boolean createItem(Item item);

    /**
     * Deletes the MCS item for the requested user and root folder type and returns the status(true/false).
     *
     * @param parentFolder - the parent folder.
     * @param itemId - the item id.
     *
     * @return <code>true</code> if the item is deleted; <code>false</code> otherwise.
     */
    public abstract boolean deleteItem(Folder parentFolder, String itemId);

    /**
     * Moves the item from source directory to target directory for the requested user.
     *
     * @param srcFolder - the source directory.
     * @param tarFolder - the target directory.
     * @param itemId - the item id.
     *
     * @return - the status(true/false).
     */
    public abstract boolean moveItem(Folder srcFolder, Folder tarFolder, String itemId);

    /**
     * Writes out the item data into the output stream for the requested item.
     *
     * @param item - the MCS item.
     * @param outStream - the output stream.
     */
    public abstract void writeItemData(Item item, OutputStream outStream);

    /**
     * Writes out the item thumbnail image into the output stream for the requested item.
     *
     * @param item - the MCS item.
     * @param outStream - the output stream.
     */
    public abstract void writeItemThumbnailImage(Item item, OutputStream outStream);

    /**
     * Writes out the item information into the output stream for the requested item.
     *
     * @param item - the MCS item.
     * @param outStream - the output stream.
     */
    public abstract void writeItemInfoXml(Item item, OutputStream outStream);

}
