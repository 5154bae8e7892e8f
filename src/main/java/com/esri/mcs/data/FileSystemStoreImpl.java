/*
 * Keeps mobile content as a directory tree on the local disk: a base directory holds root folders,
 * each root folder holds folders, and each folder holds one directory per item, named by the item
 * id. An item directory holds the uploaded content file and an info subfolder with an item info
 * XML file and a thumbnail folder. getBasePath resolves the base directory on first use and caches
 * it in a static field shared by all instances; the first time the directory is created, the
 * configured root folders and subfolders are created in it. Items are rebuilt from the disk on
 * each call to getItems, which getItem, getItemByName, deleteItem and moveItem all call again.
 * When the mark-delete setting is on, deleting an item only drops a "delete" marker file, and
 * getItems then skips that item.
 */
package com.esri.mcs.data;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.data.util.XMLUtil;
import com.esri.mcs.MobileContentServiceException;
import com.esri.mcs.util.BaseDir;
import com.esri.mcs.web.ConfigConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is responsible for reading and writing the contents of the
 * arcgismobile directory.
 *
 */
public final class FileSystemStoreImpl extends ContentStore {

    private static final long serialVersionUID = 1L;

    private static final Logger MCS_LOGGER = Logger.getLogger(FileSystemStoreImpl.class.getName());
    /**
     * Name of the per-item subfolder that holds the info XML and the thumbnail folder;
     * extractPackage also tests entry paths against this name to decide which zip files to write.
     */
    private static final String ESRI_INFO_FOLDER_NAME = "esriinfo";
    /**
     * Path of the info XML relative to an item directory, built with the platform separator so it
     * can be added directly to an item path.
     */
    private static final String ESRI_ITEM_INFO_XML_FILE = ESRI_INFO_FOLDER_NAME + File.separator + "iteminfo.xml";
    /**
     * Path of the thumbnail directory relative to an item directory; getItems uses the first
     * regular file it finds there, and createThumbnailFile empties it before each write.
     */
    private static final String THUMBNAIL_PATH = ESRI_INFO_FOLDER_NAME + File.separator + "thumbnail";
    /**
     * Root element name used when writing the info XML and in every XPath that getItems evaluates,
     * so renaming it makes files already written unreadable to getItems.
     */
    public static final String XML_ROOT_NODE_NAME = "ESRI_ItemInformation";
    /**
     * Parent directory given to the String constructor; null for the other two constructors, which
     * makes findBasePath fall back to configuration.
     */
    public final String basePath;
    /**
     * Resolved content directory cached by getBasePath; because it is static, the first instance
     * that resolves it sets the path that every later instance in the JVM uses, whatever basePath
     * those instances hold.
     */
    public static String validatedBasePath;

    /**
     * Default Constructor.
     */
    public FileSystemStoreImpl() {
        // basePath stays null, so the content directory comes from ConfigConstants or BaseDir when
        // it is first needed.
        basePath = null;
        if (MCS_LOGGER.isLoggable(Level.CONFIG)) {
            MCS_LOGGER.config("Default Constructor is called.");
        }
    }

    /**
     * Constructor taking a map of ContentStore configuration attributes.
     * The attributes are only logged.
     *
     * @param attributes attributes represent the ContentStore custom
     * configuration(s) or any dependency(ies)
     */
    public FileSystemStoreImpl(final Map<String, String> attributes) {
        // The map is only logged and never stored; basePath stays null exactly as in the default
        // constructor.
        basePath = null;
        if (MCS_LOGGER.isLoggable(Level.CONFIG)) {
            // The null test guards size(), so a null map still logs instead of throwing.
            MCS_LOGGER.config("Constructor with parameter map(\"" + attributes + "\") is called"
                    + (attributes != null ? " and the size is " + attributes.size() + "." : "."));
        }
    }

    /**
     * Constructor that takes the base path of the content directory.
     *
     * @param basePath directory under which the content directory is located
     */
    public FileSystemStoreImpl(final String basePath) {
        // Blank or null paths are rejected here because findBasePath reads a null basePath as "use
        // the configured location".
        if (WebUtil.isBlank(basePath)) {
            throw new IllegalArgumentException("Base path cannot be null or an empty string.");
        }
        this.basePath = basePath;
    }

    /**
     * Picks the parent directory in priority order: the constructor's basePath, then
     * ConfigConstants.CONTENT_DIRECTORY_LOCATION, then BaseDir.getBaseDir(). It then appends the
     * configured directory name, or the default name when none is configured. For example,
     * basePath "/data" with no configured name gives "/data" plus the separator plus the default
     * name. An existing directory is returned untouched; a missing one is created with its parents
     * and seeded by createDefaultDirectories. The lock is on this instance only.
     */
    private synchronized String findBasePath() {
        String baseDir = null;
        String dirName = "arcgismobile";

        if (ConfigConstants.CONTENT_DIRECTORY_NAME != null) {
            dirName = ConfigConstants.CONTENT_DIRECTORY_NAME;
        }

        if (this.basePath != null) {
            baseDir = this.basePath;
        } else if (ConfigConstants.CONTENT_DIRECTORY_LOCATION != null) {
            baseDir = ConfigConstants.CONTENT_DIRECTORY_LOCATION;
        } else {
            // Any failure from BaseDir surfaces as an IllegalArgumentException that carries only
            // the original message.
            try {
                baseDir = BaseDir.getBaseDir();
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        // This branch is reached only when BaseDir.getBaseDir() returns null, since the other two
        // sources were checked for null before being chosen.
        if (baseDir == null) {
            throw new IllegalArgumentException("Content directory not configured.");
        }

        // check directory exits or not.
        baseDir = baseDir + File.separator + dirName;
        File rootDir = new File(baseDir);
        if (!rootDir.exists()) {   // not able to find the arcgismobile directory under parent directory.
            // mkdirs also creates missing parent directories, so a configured location that does
            // not exist yet is created in full.
            boolean status = rootDir.mkdirs();
            if (!status) {
                throw new IllegalArgumentException("Unable to create arcgismobile directory under the directory "
                        + baseDir + ".");
            }
            // This must come after mkdirs. createDefaultDirectories calls getBasePath, which
            // re-enters this method on the same thread while the cache is still empty; the
            // directory now exists, so the nested call returns the path without recursing again.
            createDefaultDirectories();
        }

        // The returned path has no trailing separator; every caller appends File.separator before
        // a child name.
        return baseDir;
    }

    private String getBasePath() {
        // isBlank rather than a null test means a blank cached value is resolved again. The method
        // is not synchronized, so concurrent first calls may each run findBasePath and each assign
        // the static field.
        if (WebUtil.isBlank(validatedBasePath)) {
            validatedBasePath = findBasePath();
        }
        return validatedBasePath;
    }

    private void createDefaultDirectories() {
        // CONTENT_ROOT_DIR_NAMES is a semicolon list of root names, each optionally followed by a
        // brace list of subfolders. For example, "Maps{Base,Ops};Data" gives root folders Maps and
        // Data plus folders Maps/Base and Maps/Ops. A blank setting creates nothing.
        String strRootFolderNames = ConfigConstants.CONTENT_ROOT_DIR_NAMES;

        List<RootFolder> rootFolders = new ArrayList<RootFolder>();
        List<Folder> folders = new ArrayList<Folder>();

        if (!WebUtil.isBlank(strRootFolderNames)) {
            StringTokenizer st = new StringTokenizer(strRootFolderNames, ";");
            String token = null;
            RootFolder rootFolder = null;
            Folder parentFolder = null;
            int start = -1;
            int end = -1;
            String[] strFolders = null;

            while (st.hasMoreTokens()) {
                token = st.nextToken();
                // Only the first '{' and first '}' of a token are used; a token without '{' is
                // taken whole as a root folder name.
                start = token.indexOf('{');
                end = token.indexOf('}');
                if (start > -1) {
                    // The root name is the text before the brace, so "Maps{Base}" gives the root
                    // "Maps".
                    rootFolder = new RootFolder(token.substring(0, start));
                    // A Folder with no parent resolves through getAbsolutePath to base/Maps, which
                    // is what the child folders below need as their parent.
                    parentFolder = new Folder(null, rootFolder.getName(), rootFolder.getName());
                    if (end > -1) {
                        strFolders = token.substring(start + 1, end).split(",");
                    } else {
                        // With no closing brace, everything after '{' is the subfolder list, so
                        // "Maps{Base,Ops" still gives Base and Ops.
                        strFolders = token.substring(start + 1).split(",");
                    }

                    for (String folder : strFolders) {
                        // Empty entries from split are dropped; "Maps{,Ops,}" gives only Ops.
                        if (!WebUtil.isBlank(folder)) {
                            folders.add(new Folder(parentFolder, folder, folder));
                        }
                    }
                } else {
                    rootFolder = new RootFolder(token);
                }

                rootFolders.add(rootFolder);
            }
        }

        // Roots are created before subfolders because createFolder uses mkdir, which fails unless
        // the parent directory already exists. A root listed twice is created only once, since
        // existence is checked before each create.
        for (RootFolder rootFolder : rootFolders) {
            if (!isRootFolderExist(rootFolder)) {
                createRootFolder(rootFolder);
                if (MCS_LOGGER.isLoggable(Level.CONFIG)) {
                    MCS_LOGGER.config("Creating Root folder : " + rootFolder);
                }
            }
        }

        for (Folder folder : folders) {
            if (!isFolderExist(folder)) {
                createFolder(folder);
                if (MCS_LOGGER.isLoggable(Level.CONFIG)) {
                    MCS_LOGGER.config("Creating Rolder : " + folder);
                }
            }
        }

        // Final pass confirms that every configured root is present on disk; if one is missing,
        // the whole first-time setup fails with MobileContentServiceException.
        for (RootFolder rootFolder : rootFolders) {
            if (!isRootFolderExist(rootFolder)) {
                throw new MobileContentServiceException("Unable to locate the Root folder(\"" + rootFolder.getName() + "\").");
            }
        }

        return;
    }

    private String getAbsolutePath(Folder folder) {
        // Only two levels are resolved: a folder with a parent maps to base/parentName/name, and a
        // folder without one maps to base/name. For example, Folder(Maps, "Ops") gives
        // base/Maps/Ops. Any grandparent is ignored, because only the parent's name is read.
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null to get the absolute path.");
        }
        if (folder.getParentFolder() != null) {
            return getBasePath() + File.separator + folder.getParentFolder().getName() + File.separator + folder.getName();
        } else {
            return getBasePath() + File.separator + folder.getName();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createRootFolder(final RootFolder rootFolder) {
        // Returns true or throws, never false; an existing folder is an error rather than a no-op.
        if (rootFolder == null) {
            throw new IllegalArgumentException("Folder cannot be null.");
        }

        if (isRootFolderExist(rootFolder)) {
            throw new IllegalArgumentException("Folder with the name \"" + rootFolder.getName() + "\" already exist.");
        }

        File file = new File(getBasePath() + File.separator + rootFolder.getName());
        // mkdir, not mkdirs, so the base directory must already exist; getBasePath above creates
        // it if needed.
        if (file.mkdir()) {
            return true;
        } else {
            throw new IllegalArgumentException("Unable to create folder with name \"" + rootFolder.getName() + "\".");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRootFolderExist(final RootFolder rootFolder) {
        // A null folder is an error rather than a false result.
        if (rootFolder == null) {
            throw new IllegalArgumentException("Folder cannot be null.");
        }

        String filePath = getBasePath() + File.separator + rootFolder.getName();
        File file = new File(filePath);
        // A regular file with the root folder's name counts as not existing, so createRootFolder
        // would then fail at mkdir.
        if (file.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RootFolders getRootFolders() {
        // Every subdirectory of the base directory is treated as a root folder; regular files
        // there are ignored.
        String filePath = getBasePath() + File.separator;
        List<RootFolder> rootFolders = new ArrayList<RootFolder>();
        File[] files = new File(filePath).listFiles();

        // listFiles returns null when the base directory cannot be read, which is handled the same
        // as an empty directory.
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    rootFolders.add(new RootFolder(file.getName()));
                }
            }
        }

        if (rootFolders.isEmpty()) {
            // An empty result is reported as null, not as an empty RootFolders, so callers must
            // test for null.
            return null;
        }

        // Sorted by RootFolder's natural ordering, which fixes the order that
        // getItemsInRootFolders and getFolderByNameInAllRootFolders visit roots in.
        Collections.sort(rootFolders);
        return new RootFolders(rootFolders);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteRootFolder(final RootFolder rootFolder) {
        if (rootFolder == null) {
            throw new IllegalArgumentException("Folder cannot be null.");
        }

        String filePath = getBasePath() + File.separator + rootFolder.getName();
        File file = new File(filePath);
        // Only an empty directory is removed; any entry, file or folder, blocks deletion. The
        // method returns true or throws.
        if (file.isDirectory() && file.list().length == 0 && file.delete()) {
            return true;            // successfully deleted the empty root folder
        } else {
            if (!file.isDirectory()) {
                throw new IllegalArgumentException("Specifed folder \"" + rootFolder.getName() + "\" is not a directory.");
            } else if (file.list().length > 0) {
                throw new IllegalArgumentException("Unable to delete folder \"" + rootFolder.getName() + "\", it contains folder(s) in it.");
            } else {
                // Reached when the directory is empty but File.delete still fails.
                throw new IllegalArgumentException("Unable to delete folder \"" + rootFolder.getName() + "\" internal error.");
            }
        }
    }

    /**
     * Returns the root folder that the given folder belongs to.
     */
    public RootFolder getRootFolder(final Folder folder) {
        // Uses the same two-level rule as getAbsolutePath: a root-level folder is its own root,
        // and otherwise the parent's name is the root.
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null to get the root folder.");
        }
        if (folder.getParentFolder() != null) {
            return new RootFolder(folder.getParentFolder().getName());
        } else {
            return new RootFolder(folder.getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createFolder(final Folder folder) {
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null.");
        }

        // An existing folder is an error rather than a no-op, so callers that only want it present
        // must call isFolderExist first, as createDefaultDirectories does.
        if (isFolderExist(folder)) {
            throw new IllegalArgumentException("Folder with the name \"" + folder.getName() + "\" already exist.");
        }

        File file = new File(getAbsolutePath(folder));
        // mkdir needs the parent root directory to exist already; the method returns true or
        // throws.
        if (file.mkdir()) {
            return true;
        } else {
            throw new IllegalArgumentException("Unable to create folder with name \"" + folder.getName() + "\".");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFolderExist(final Folder folder) {
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null.");
        }

        // The path comes from getAbsolutePath, so a folder is found only at base/name or
        // base/parentName/name.
        File file = new File(getAbsolutePath(folder));
        if (file.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Folders getFolders(final Folder parentFolder) {
        if (parentFolder == null) {
            throw new IllegalArgumentException("Parent Folder cannot be null to retrieve folder(s) from that.");
        }

        // Existence is checked through getAbsolutePath, so a missing parent throws instead of
        // returning null.
        if (!isFolderExist(parentFolder)) {
            throw new IllegalArgumentException("Specified folder \"" + parentFolder.getName() + "\" does not exist.");
        }

        List<Folder> folders = new ArrayList<Folder>();
        // Lists base/<parent name>, the same directory getAbsolutePath gives for a parent that has
        // no parent of its own.
        File[] files = new File(getBasePath() + File.separator + parentFolder.getName()).listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Each child is given the passed parentFolder as its parent and its directory
                    // name as both name values.
                    folders.add(new Folder(parentFolder, file.getName(), file.getName()));
                }
            }
        }

        if (folders.isEmpty()) {
            // No subdirectories gives null rather than an empty Folders, which
            // getItemsInRootFolder and getFolderByNameInAllRootFolders both test for.
            return null;
        }

        Collections.sort(folders);
        return new Folders(parentFolder, folders);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteFolder(final Folder folder) {
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null.");
        }

        File dir = new File(getAbsolutePath(folder));
        // In mark-delete mode, deleted items keep their directories and a marker file. The folder
        // is judged by visible items only, and a folder holding only marked items is removed with
        // its whole tree. getItems throws for a missing folder, so a missing folder fails with
        // getItems' message in this mode.
        if (ConfigConstants.MARK_DELETE_ITEM) {
            Items items = getItems(folder, null);
            if (dir.isDirectory() && (items == null || items.getItems() == null || items.getItems().isEmpty())) {
                try {
                    // An IOException from deleteTree is swallowed here and ends in the
                    // internal-error exception at the bottom of the method.
                    deleteTree(dir);
                    return true;
                } catch (Exception e) {
                    // ignore
                }
            } else if (items != null && items.getItems() != null && !items.getItems().isEmpty()) {
                throw new IllegalArgumentException("Unable to delete folder \"" + folder.getName() + "\", it contains item(s) in it.");
            } else if (!dir.isDirectory()) {
                throw new IllegalArgumentException("Unable to delete folder \"" + folder.getName() + "\".");
            }

        } else {
            // Without mark-delete, only a physically empty directory is removed; any leftover file
            // or item directory blocks it.
            if (dir.isDirectory() && dir.list().length == 0 && dir.delete()) {
                return true;            // successfully deleted the empty folder
            } else {
                if (!dir.isDirectory()) {
                    throw new IllegalArgumentException("Unable to delete folder \"" + folder.getName() + "\".");
                } else if (dir.list().length > 0) {
                    throw new IllegalArgumentException("Unable to delete folder \"" + folder.getName() + "\", it contains item(s) in it.");
                }
            }
        }

        // Reached when deletion was attempted but did not succeed, for example when File.delete
        // fails on an empty directory.
        throw new IllegalArgumentException("Unable to delete folder \"" + folder.getName() + "\" internal error.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Items getItems(final Folder folder, final String contextPath) {
        // Returns null for a folder with no entries at all, but returns an Items with an empty
        // list when every entry is marked for deletion.
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null to retrieve item(s).");
        }

        // Throws rather than returning null for a missing folder; deleteFolder, deleteItem and
        // moveItem all depend on this.
        if (!isFolderExist(folder)) {
            throw new IllegalArgumentException("Folder should exist in order to retrieve item(s).");
        }

        if (MCS_LOGGER.isLoggable(Level.INFO)) {
            MCS_LOGGER.info("Retrieving all items in folder(\"" + folder.getName() + "\")");
        }

        // The root folder decides which info XML fields are read, through RootFolderInfo below.
        RootFolder rootFolder = getRootFolder(folder);
        String folderBaseDir = getAbsolutePath(folder);
        File folderDir = new File(folderBaseDir);

        File[] folderItems = folderDir.listFiles();

        if (folderItems != null && folderItems.length > 0) {
            // Each entry in the folder is treated as an item whose id is the entry name. A stray
            // regular file still becomes an Item, with no content details, because listFiles
            // returns null for it.
            List<Item> lItems = new ArrayList<Item>(folderItems.length);
            Item item = null;
            File thumbnailFolder = null;
            File itemInfoXmlFileName = null;
            File[] imageFiles = null;
            File[] filesUnderFolderItem = null;

            for (File folderItem : folderItems) {
                File itemMarkToDeleteFile;
                if (ConfigConstants.MARK_DELETE_ITEM) {
                    // Items holding a "delete" marker are invisible to every caller of getItems,
                    // so they can't be found again by id or name.
                    if ((itemMarkToDeleteFile = new File(folderItem, "delete")).exists()) {
                        continue;
                    }
                }

                item = new Item(folderItem.getName());
                item.setFolder(folder);
                filesUnderFolderItem = folderItem.listFiles();
                if (filesUnderFolderItem != null && filesUnderFolderItem.length > 0) {
                    // The content file is the regular file directly in the item directory; the
                    // info subfolder is a directory and is skipped. If several files exist, the
                    // last one in listing order wins, and listing order is not fixed.
                    for (File f : filesUnderFolderItem) {
                        if (f.isFile()) {
                            item.setContentFileName(f.getName());
                            item.setPackageUploadedDate(new Date(f.lastModified()));
                            item.setPackageSize(f.length());
                        }
                    }
                }

                // Thumbnail details are filled only when a context path is given. A null context
                // path leaves the thumbnail file unset, so writeItemThumbnailImage then writes
                // nothing for that item.
                if (!WebUtil.isBlank(contextPath)) {
                    thumbnailFolder = new File(folderItem.getPath() + File.separator + THUMBNAIL_PATH);
                    imageFiles = thumbnailFolder.listFiles();
                    if (imageFiles != null && imageFiles.length > 0) {
                        for (File thumbnailFile : imageFiles) {
                            if (thumbnailFile != null && thumbnailFile.isFile()) {
                                item.setThumbnailFile(thumbnailFile);
                                try {
                                    // For example, contextPath "/mcs", id "abc" and file "t.png"
                                    // give "/mcs/content/items/abc/info/thumbnail/t.png". A URI
                                    // syntax error leaves the thumbnail file set but the URI null.
                                    URI uri = new URI(contextPath + "/" + "content" + "/" + "items" + "/" + item.getId() + "/" + "info" + "/" + "thumbnail" + "/" + thumbnailFile.getName());
                                    item.setThumbnailUri(uri);
                                    break;
                                } catch (Exception e) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // Item info xml parsing
                String xmlNodeNames = RootFolderInfo.getItemInfoXmlDetailsToView(rootFolder);
                // The comma list names the XML fields to show; when it is blank, no info XML is
                // read at all.
                if (!WebUtil.isBlank(xmlNodeNames)) {
                    String[] nodes = xmlNodeNames.split(",");
                    Map<String, String> itemInfoDetails = new LinkedHashMap<String, String>(nodes.length);

                    String value = null;
                    itemInfoXmlFileName = new File(folderItem.getPath() + File.separator + ESRI_ITEM_INFO_XML_FILE);

                    Document doc = null;
                    try {
                        // A missing or malformed info XML leaves doc null, so the item gets no
                        // details rather than a failure.
                        doc = XMLUtil.newDocument(itemInfoXmlFileName);
                    } catch (Exception e) {
                        // parsing the xml is throwing the exception, so ignore
                    }

                    if (doc != null) {
                        for (String node : nodes) {
                            try {
                                // "extent" is matched in any case and built from four child
                                // values; for example, xmin 1, ymin 2, xmax 3 and ymax 4 give
                                // "[1,2] - [3,4]". If any of the four is blank, the value becomes
                                // null.
                                if (node.equalsIgnoreCase("extent")) {
                                    String xmin = XMLUtil.evaluateXPath("/" + FileSystemStoreImpl.XML_ROOT_NODE_NAME + "/" + node.toLowerCase(Locale.getDefault()) + "/xmin", doc);
                                    String ymin = XMLUtil.evaluateXPath("/" + FileSystemStoreImpl.XML_ROOT_NODE_NAME + "/" + node.toLowerCase(Locale.getDefault()) + "/ymin", doc);
                                    String xmax = XMLUtil.evaluateXPath("/" + FileSystemStoreImpl.XML_ROOT_NODE_NAME + "/" + node.toLowerCase(Locale.getDefault()) + "/xmax", doc);
                                    String ymax = XMLUtil.evaluateXPath("/" + FileSystemStoreImpl.XML_ROOT_NODE_NAME + "/" + node.toLowerCase(Locale.getDefault()) + "/ymax", doc);

                                    if (!(WebUtil.isBlank(xmin) || WebUtil.isBlank(ymin) || WebUtil.isBlank(xmax) || WebUtil.isBlank(ymax))) {
                                        value = "[" + xmin + "," + ymin + "] - [" + xmax + "," + ymax + "]";
                                    } else {
                                        value = null;
                                    }
                                } else {
                                    // Element names are looked up in lower case, so a configured
                                    // "Title" reads /ESRI_ItemInformation/title while the map key
                                    // keeps "Title".
                                    value = XMLUtil.evaluateXPath("/" + FileSystemStoreImpl.XML_ROOT_NODE_NAME + "/" + node.toLowerCase(Locale.getDefault()), doc);
                                }

                            } catch (Exception e) {
                                value = null;
                            }

                            // Blank or failed lookups are stored as "N/A", so every configured
                            // field appears in the map in configured order.
                            itemInfoDetails.put(node, (WebUtil.isBlank(value) ? "N/A" : value));
                        }
                    }

                    // The map is empty only when the document failed to load, and then no details
                    // are set.
                    if (!itemInfoDetails.isEmpty()) {
                        item.setItemInfoDetails(itemInfoDetails);
                    }
                }

                lItems.add(item);
            }

            // Sorted by Item's natural ordering, so the first match found by getItemByName or
            // getItem follows that order.
            Collections.sort(lItems);
            return new Items(folder, lItems);

        } else {  // folder empty
            if (MCS_LOGGER.isLoggable(Level.INFO)) {
                MCS_LOGGER.info("Folder(\"" + folder.getName() + "\") does not contains any item(s) in it.");
            }
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Item getItemByName(Folder folder, String itemName, String contextPath) {
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null to retrieve item details.");
        }

        // Matching is on the stored content file name, not on the item id, and is case-sensitive;
        // the first match in sorted order is returned.
        if (WebUtil.isBlank(itemName)) {
            throw new IllegalArgumentException("Item name(\"" + itemName + "\") cannot be null or an empty string to retrieve item details.");
        }

        // Rescans the folder on each call and throws if the folder does not exist, since getItems
        // does.
        Items items = getItems(folder, contextPath);

        if (items != null) {
            for (Item item : items.getItems()) {
                if (itemName.equals(item.getContentFileName())) {
                    if (MCS_LOGGER.isLoggable(Level.INFO)) {
                        MCS_LOGGER.info("Package \"" + itemName + "\" already exist in folder(" + folder.getName() + ").");
                    }
                    return item;
                }
            }
        }

        if (MCS_LOGGER.isLoggable(Level.INFO)) {
            MCS_LOGGER.info("Package \"" + itemName + "\" does not exist in folder(" + folder.getName() + ").");
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Item getItem(String itemId, String contextPath) {
        if (WebUtil.isBlank(itemId)) {
            throw new IllegalArgumentException("Item id cannot be null to retrieve item details.");
        }

        if (MCS_LOGGER.isLoggable(Level.INFO)) {
            MCS_LOGGER.info("Retrieving item(\"" + itemId + "\").");
        }

        // Scans every item of every folder under every root; the cost grows with the whole store.
        ItemFolders rootFoldersItems = getItemsInRootFolders(contextPath);

        if (rootFoldersItems != null) {
            List<Items> lRootFoldersItems = rootFoldersItems.getItemFolders();
            List<Item> folderItems = null;
            int index = -1;
            if (lRootFoldersItems != null) {
                for (Items lRootFolderItems : lRootFoldersItems) {
                    if (lRootFolderItems == null) {
                        continue;
                    }

                    folderItems = lRootFolderItems.getItems();
                    // Relies on Item.equals matching an Item built from the id alone; marked items
                    // are skipped by getItems and so are never found.
                    if (folderItems != null && (index = folderItems.indexOf(new Item(itemId))) > -1) {
                        return folderItems.get(index);
                    }
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ItemFolders getItemsInRootFolders(final String contextPath) {
        ItemFolders rootFoldersItems = null;

        List<Items> lRootFoldersItems = new ArrayList<Items>();
        // getRootFolders returns null when the base directory has no subdirectories, which leaves
        // the result null.
        RootFolders rootFolders = getRootFolders();

        // getting all the root folders
        if (rootFolders != null) {
            ItemFolders rootFolderItems = null;
            // getting all the items for the each root folder
            for (RootFolder rootFolder : rootFolders.getRootFolders()) {
                if (rootFolder == null) {
                    continue;
                }

                rootFolderItems = getItemsInRootFolder(rootFolder, contextPath);
                if (rootFolderItems != null) {
                    // Flattens each root's per-folder Items into one list, in sorted root order
                    // and then sorted folder order.
                    lRootFoldersItems.addAll(rootFolderItems.getItemFolders());
                }
            }
        }

        if (!lRootFoldersItems.isEmpty()) {
            // null rather than an empty ItemFolders when no root has any folder.
            rootFoldersItems = new ItemFolders(lRootFoldersItems);
        }

        return rootFoldersItems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ItemFolders getItemsInRootFolder(final RootFolder rootFolder, final String contextPath) {
        if (rootFolder == null) {
            throw new IllegalArgumentException("Folder cannot be null to get all items.");
        }

        ItemFolders rootFolderItems = null;
        // getFolders throws when the root directory does not exist and returns null when it has no
        // subfolders.
        Folders folders = getFolders(new Folder(null, rootFolder.getName(), rootFolder.getName()));
        Items folderItems;
        if (folders != null) {
            List<Items> foldersItems = new ArrayList<Items>();
            for (Folder folder : folders.getFolders()) {
                if (folder == null) {
                    continue;
                }

                folderItems = getItems(folder, contextPath);
                if (folderItems != null) {
                    foldersItems.add(folderItems);
                } else {
                    // Empty folders are still listed, with a null item list, so callers see every
                    // folder of the root.
                    foldersItems.add(new Items(folder, null));
                }
            }
            if (!foldersItems.isEmpty()) {
                rootFolderItems = new ItemFolders(foldersItems);
            }
        }

        return rootFolderItems;
    }

    /**
     * Searches all root folders for a folder with the given name.
     */
    public Folder getFolderByNameInAllRootFolders(final String folderName) {
        // Returns the first folder with exactly this name, in sorted root order and then sorted
        // folder order, or null.
        if (WebUtil.isBlank(folderName)) {
            throw new IllegalArgumentException("Folder name cannot be null to retrieve folder details.");
        }

        RootFolders rootFolders = getRootFolders();
        if (rootFolders != null) {
            Folders folders = null;
            Folder parentFolder = null;
            for (RootFolder rootFolder : rootFolders.getRootFolders()) {
                if (rootFolder == null) {
                    continue;
                }

                parentFolder = new Folder(null, rootFolder.getName(), rootFolder.getName());
                folders = getFolders(parentFolder);
                if (folders != null) {
                    for (Folder folder : folders.getFolders()) {
                        if (folder == null) {
                            continue;
                        }

                        if (folder.getName().equals(folderName)) {
                            return folder;
                        }
                    }
                }
            }
        }

        if (MCS_LOGGER.isLoggable(Level.INFO)) {
            MCS_LOGGER.info("\"" + folderName + "\" not available in all root folders.");
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createItem(final Item itemData) {
        // Steps run in order: check the folder, reject a duplicate content name, make the item
        // directory and its info subfolder, write the content, write the thumbnail, then write the
        // info XML. Any failure inside the try removes the partial item and rethrows.
        if (itemData == null) {
            throw new IllegalArgumentException("Item data cannot be null");
        } else if (itemData.getFolder() == null) {
            throw new IllegalArgumentException("Folder cannot be null to create item.");
        }

        Folder folder = itemData.getFolder();
        // check the folder first
        try {
            if (!isFolderExist(folder)) {
                throw new IllegalArgumentException("Folder(\"" + folder.getName() + "\") does not exist.");
            }

            // Duplicates are detected by content file name, not by id. A blank content file name
            // makes getItemByName throw, and that is handled by the cleanup below.
            Item itemExist = getItemByName(folder, itemData.getContentFileName(), null);
            if (itemExist != null) {
                throw new IllegalArgumentException("Item(\"" + itemExist.getContentFileName() + "\") exist already. "
                        + "Choose overwrite option to update them.");
            }

            if (MCS_LOGGER.isLoggable(Level.INFO)) {
                MCS_LOGGER.info("Creating new item with new id.");
            }
            File itemDir = new File(getAbsolutePath(folder) + File.separator + itemData.getId());
            // mkdir fails if a directory with this id already exists, which also aborts the
            // create.
            if (!itemDir.mkdir()) {    // unable to create the directory
                throw new IllegalStateException("Unable to create item folder.");
            } else {
                if (MCS_LOGGER.isLoggable(Level.INFO)) {
                    MCS_LOGGER.info("Item Path : " + itemDir.getPath());
                }
            }
            File esriInfoDir = new File(itemDir, ESRI_INFO_FOLDER_NAME);
            if (!esriInfoDir.mkdir()) {
                throw new IllegalStateException("Unable to create \"" + ESRI_INFO_FOLDER_NAME + "\" folder.");
            } else {
                if (MCS_LOGGER.isLoggable(Level.INFO)) {
                    MCS_LOGGER.info(ESRI_INFO_FOLDER_NAME + " Path : " + esriInfoDir.getPath());
                }
            }

            File itemInfoXmlFile = new File(itemDir + File.separator + ESRI_ITEM_INFO_XML_FILE);
            boolean isItemInfoXmlFileExist = false;
            // A binary stream takes precedence over text. Only the binary path extracts the
            // package, so only it can produce an info XML from the upload.
            if (itemData.getContentBinary() != null) {
                createItem(itemDir, itemData.getContentBinary(),
                        itemData.getContentFileName());
                if (itemInfoXmlFile.exists()) {
                    isItemInfoXmlFileExist = true;
                }
            } else if (itemData.getContentText() != null) {
                createItem(itemDir, itemData.getContentText(),
                        itemData.getContentFileName());
            }

            if (itemData.getThumbnailFile() != null && !WebUtil.isBlank(itemData.getThumbnailFile().getPath())
                    && itemData.getThumbnailData() != null) {
                // Only the supplied thumbnail's path is used, resolved inside the item's thumbnail
                // directory; for example, "t.png" lands in the thumbnail folder, and "../t.png" is
                // rejected by resolveInside.
                File thumbnailFile = resolveInside(new File(itemDir, THUMBNAIL_PATH),
                        itemData.getThumbnailFile().getPath());
                createThumbnailFile(thumbnailFile, itemData.getThumbnailData());
                // The item now points at the stored copy rather than at the path the caller
                // supplied.
                itemData.setThumbnailFile(thumbnailFile);
            }

            // creating info xml
            Map<String, String> itemInfoDetails = itemData.getItemInfoDetails();
            // The info XML is written when the package did not bring one, or when details were
            // supplied, in which case it replaces the extracted file. A package with its own XML
            // and no details keeps that XML.
            if (!isItemInfoXmlFileExist || (itemInfoDetails != null && !itemInfoDetails.isEmpty())) {
                createItemInfoXmlFile(itemInfoXmlFile, itemInfoDetails);
            }

            return true;

        } catch (Exception e) {
            if (MCS_LOGGER.isLoggable(Level.INFO)) {
                MCS_LOGGER.info("Deleting the invalid item(" + itemData.getContentFileName() + ").");
            }

            try {
                // Cleanup goes through deleteItem, so in mark-delete mode it only marks the
                // partial item. Errors from the cleanup are dropped so the original failure is
                // reported.
                deleteItem(folder, itemData.getId());
            } catch (Exception ee) {
                // don't do anything 
            }
            // Every failure, including IllegalStateException from file writes, is rethrown as
            // IllegalArgumentException with the original message only.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    protected void createItem(final File itemDir, final String content, final String contentFileName) {
        try {
            // Rejects names that resolve outside the item directory before any bytes are written.
            File contentFile = resolveInside(itemDir, contentFileName);
            // Text is stored as UTF-8. Empty text fails, because the byte-array writeToFile
            // rejects zero-length content.
            writeToFile(contentFile, content.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create item. " + "The item name(\"" + contentFileName + "\") may not be valid.", e);
        }
    }

    protected void createItem(final File itemDir, final InputStream content, final String contentFileName) {
        try {
            // write the content to file
            File contentFile = resolveInside(itemDir, contentFileName);
            // writeToFile closes the caller's stream when it finishes, so the stream can't be read
            // again afterwards.
            writeToFile(contentFile, content);
            // extracting the package
            extractPackage(contentFile, itemDir);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create item. " + "The item name(\"" + contentFileName + "\") may not be valid.", e);
        }
    }

    /**
     * Rewrites the info XML from scratch. Entries with a blank key or value are skipped, keys
     * become lower-case element names, and a null or empty map gives a document with only the root
     * element.
     */
    protected static void createItemInfoXmlFile(File itemInfoXmlFile, Map<String, String> itemInfoXmlData) {
        try {
            if (itemInfoXmlFile == null) {
                throw new IllegalArgumentException("File is null.");
            } else if (itemInfoXmlFile.exists()) {
                if (MCS_LOGGER.isLoggable(Level.INFO)) {
                    MCS_LOGGER.info("Deleting the existing item info xml file.");
                }
                // An existing file is removed first so the write below starts from nothing.
                deleteTree(itemInfoXmlFile);
            }

            Document doc = XMLUtil.newDocument();
            // <ESRI_ItemInformation>
            Element root = XMLUtil.createElement(doc, XML_ROOT_NODE_NAME, null, null);
            if (itemInfoXmlData != null && !itemInfoXmlData.isEmpty()) {
                for (Map.Entry<String, String> entry : itemInfoXmlData.entrySet()) {
                    if (WebUtil.isBlank(entry.getKey()) || WebUtil.isBlank(entry.getValue())) {
                        continue;
                    }

                    if ("extent".equals(entry.getKey())) {// extent
                        // The "extent" key must match exactly here. The value is split into at
                        // most four parts, so "1,2,3,4" gives xmin 1, ymin 2, xmax 3 and ymax 4,
                        // while "1,2,3,4,5" gives ymax "4,5".
                        String[] extent = entry.getValue().split(",", 4);
                        // With fewer than four parts, for example "1,2,3", no extent element is
                        // written at all.
                        if (extent.length > 3) {
                            Element eleExtent = XMLUtil.createElement(doc, entry.getKey().toLowerCase(Locale.getDefault()), null, root);
                            XMLUtil.createElement(doc, "xmin", extent[0], eleExtent);
                            XMLUtil.createElement(doc, "ymin", extent[1], eleExtent);
                            XMLUtil.createElement(doc, "xmax", extent[2], eleExtent);
                            XMLUtil.createElement(doc, "ymax", extent[3], eleExtent);
                        }
                    } else {
                        XMLUtil.createElement(doc, entry.getKey().toLowerCase(Locale.getDefault()), entry.getValue(), root);
                    }
                }
            }

            String xmlStr = XMLUtil.toString(doc);
            // The serialized document is written as UTF-8 bytes; an empty string would be rejected
            // by writeToFile.
            writeToFile(itemInfoXmlFile, xmlStr.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create info XML file.", e);
        }
    }

    /**
     * Replaces the whole thumbnail directory, so at most one thumbnail file survives, matching
     * getItems, which takes the first file it finds.
     */
    protected static void createThumbnailFile(File thumbnailFile, InputStream thumbnailData) {
        try {
            if (thumbnailFile == null) {
                throw new IllegalArgumentException("File is null.");
            }

            File thumbnailFolder = thumbnailFile.getParentFile();
            if (thumbnailFolder != null) {
                if (thumbnailFolder.exists() && thumbnailFolder.isDirectory()) {
                    if (MCS_LOGGER.isLoggable(Level.INFO)) {
                        MCS_LOGGER.info("Deleting the existing thumbnail folder.");
                    }
                    deleteTree(thumbnailFolder);
                }
                // The mkdirs result is not checked; if the directory could not be made, the
                // failure surfaces from writeToFile below.
                thumbnailFolder.mkdirs();
            }

            // The caller's stream is closed by writeToFile.
            writeToFile(thumbnailFile, thumbnailData);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create thumbnail file.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteItem(Folder folder, String itemToDeleteId) {
        // Looks the id up among visible items, so an id that is unknown or already marked returns
        // false.
        if (folder == null) {
            throw new IllegalArgumentException("Folder cannot be null to delete item.");
        }

        Items items = getItems(folder, null);
        if (items != null) {
            for (Item item : items.getItems()) {
                if (itemToDeleteId.equals(item.getId())) {
                    File itemDir = new File(getAbsolutePath(folder) + File.separator + item.getId());
                    try {

                        // In mark-delete mode, an item is only marked: the result is whether the
                        // marker file was created, and its files stay on disk.
                        if (ConfigConstants.MARK_DELETE_ITEM) {
                            if (MCS_LOGGER.isLoggable(Level.INFO)) {
                                MCS_LOGGER.info("Marking the item(\"" + item.getContentFileName() + "\") to delete.");
                            }

                            File delFile = new File(itemDir, "delete");
                            if (!delFile.exists()) {
                                return delFile.createNewFile();
                            }
                        }

                        if (MCS_LOGGER.isLoggable(Level.INFO)) {
                            MCS_LOGGER.info("Deleting the item(\"" + item.getContentFileName() + "\")");
                        }
                        // Physical removal returns deleteTree's result, which is false if some
                        // entry could not be removed.
                        return deleteTree(itemDir);
                    } catch (IOException e) {
                        throw new IllegalStateException("Unable to delete item.", e);
                    }
                }
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveItem(Folder srcFolder, Folder destFolder, String itemToMoveId) {
        // Copies the item directory to the destination folder and then deletes the source tree.
        // The deletion is physical even in mark-delete mode.
        if (srcFolder == null) {
            throw new IllegalArgumentException("To move item source folder cannot be null.");
        }

        if (destFolder == null) {
            throw new IllegalArgumentException("To move item destination folder cannot be null.");
        }

        if (WebUtil.isBlank(itemToMoveId)) {
            throw new IllegalArgumentException("Item id cannot be null or an empty string in order to move item.");
        }

        // Uses the private id lookup over visible items, so a marked item can't be moved and ends
        // in the "does not exist" error.
        Item item = getItem(srcFolder, itemToMoveId);
        if (item != null) {
            // getItemByName throws when the destination folder does not exist, before any
            // directory is made.
            if (getItemByName(destFolder, item.getContentFileName(), null) != null) {
                throw new IllegalArgumentException("Item(\"" + item.getContentFileName()
                        + "\") already exist in the destination folder(\"" + destFolder.getName() + "\").");
            }

            File itemSrcDir = new File(getAbsolutePath(srcFolder) + File.separator + itemToMoveId);
            File itemDestDir = new File(getAbsolutePath(destFolder) + File.separator + itemToMoveId);
            // mkdir also fails when an item directory with the same id already exists in the
            // destination.
            if (!itemDestDir.mkdir()) {    // unable to create the directory
                throw new IllegalArgumentException("Unable to create the new folder \"" + destFolder.getName() + "\".");
            }
            try {
                copyTree(itemSrcDir, itemDestDir);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to move item.", e);
            }

            try {
                // Returns false when the copy succeeded but the source tree was not fully removed.
                return deleteTree(itemSrcDir);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to delete item.", e);
            }
        }

        throw new IllegalArgumentException("Item(\"" + itemToMoveId + "\") does not exist in the source folder(\""
                + srcFolder.getName() + "\").");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeItemData(final Item item, final OutputStream output) {
        // Streams the content file at folder/id/contentFileName into output. A missing file writes
        // nothing, and read errors are logged, not thrown.
        if (item == null || item.getFolder() == null) {
            return;
        }
        FileInputStream fis = null;

        try {
            String strDataFileName = getAbsolutePath(item.getFolder()) + File.separator + item.getId() + File.separator + item.getContentFileName();
            if (MCS_LOGGER.isLoggable(Level.INFO)) {
                MCS_LOGGER.info("Data File : " + strDataFileName);
            }

            File dataFile = new File(strDataFileName);
            if (dataFile.exists() && dataFile.isFile()) {
                if (MCS_LOGGER.isLoggable(Level.INFO)) {
                    MCS_LOGGER.info("Data File : " + dataFile.getCanonicalPath());
                }

                fis = new FileInputStream(dataFile);
                // read returns -1 at end of file, which ends the loop; output is neither flushed
                // nor closed here, so the caller owns it.
                byte[] b = new byte[8192];
                int n = fis.read(b);

                while (n > 0) {
                    output.write(b, 0, n);
                    n = fis.read(b);
                }
            }
        } catch (Exception e) {
            MCS_LOGGER.severe("Unable to read the item info XML for item(\"" + item.getContentFileName() + "\").");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeItemThumbnailImage(final Item item, final OutputStream output) {
        // Uses only the File held by the item, which getItems sets only when given a context path
        // and createItem sets after storing a thumbnail.
        if (item == null) {
            return;
        }

        FileInputStream fis = null;
        try {
            File thumbnailFile = item.getThumbnailFile();

            if (thumbnailFile != null && thumbnailFile.exists() && thumbnailFile.isFile()) {
                if (MCS_LOGGER.isLoggable(Level.INFO)) {
                    MCS_LOGGER.info("Thumbnail File : " + thumbnailFile.getCanonicalPath());
                }

                fis = new FileInputStream(thumbnailFile);
                byte[] b = new byte[8192];
                int n = fis.read(b);

                while (n > 0) {
                    output.write(b, 0, n);
                    n = fis.read(b);
                }
            }
        } catch (Exception e) {
            MCS_LOGGER.severe("Unable to read the item info XML for item(\"" + item.getContentFileName() + "\").");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeItemInfoXml(final Item item, final OutputStream output) {
        // Same copy loop as writeItemData, reading the item's info XML; an item without the file
        // writes nothing.
        if (item == null || item.getFolder() == null) {
            return;
        }

        FileInputStream fis = null;

        try {
            String strItemInfoXmlFile = getAbsolutePath(item.getFolder()) + File.separator + item.getId() + File.separator + ESRI_ITEM_INFO_XML_FILE;

            File itemInfoXmlFile = new File(strItemInfoXmlFile);
            if (itemInfoXmlFile.exists() && itemInfoXmlFile.isFile()) {
                if (MCS_LOGGER.isLoggable(Level.INFO)) {
                    MCS_LOGGER.info("Item Info XML Path : " + itemInfoXmlFile.getCanonicalPath());
                }
                fis = new FileInputStream(itemInfoXmlFile);
                byte[] b = new byte[8192];
                int n = fis.read(b);

                while (n > 0) {
                    output.write(b, 0, n);
                    n = fis.read(b);
                }
            }
        } catch (Exception e) {
            MCS_LOGGER.severe("Unable to read the item info XML for item(\"" + item.getContentFileName() + "\").");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Extracts the directories of the uploaded package and the files under
     * esriinfo into the item directory.
     */
    private static void extractPackage(final File packageFileToExtract, final File itemDir) {
        // Reads the stored package as a zip. It creates every directory entry but writes a file
        // entry only when its full resolved path contains the info folder name; other files in the
        // package are not extracted.
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(packageFileToExtract));
            File file = new File(itemDir.getPath(), ESRI_INFO_FOLDER_NAME);
            // The canonical item path is computed once and compared against each entry's canonical
            // path below.
            String itemDirPath = itemDir.getCanonicalPath();

            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                boolean isDirectory = entry.isDirectory();
                if (MCS_LOGGER.isLoggable(Level.INFO)) {
                    MCS_LOGGER.info("Entry " + name + " is " + (isDirectory ? "" : "not ") + "a directory.");
                }
                file = new File(itemDir.getPath(), name);

                // reject entries that resolve outside the item directory
                String entryPath = file.getCanonicalPath();
                // The item directory itself is allowed, for example an entry "./", as is anything
                // under it. An entry such as "../x" aborts the whole extraction, and files already
                // written stay until createItem's cleanup runs.
                if (!entryPath.equals(itemDirPath) && !entryPath.startsWith(itemDirPath + File.separator)) {
                    throw new IllegalStateException("Invalid entry " + name + " in the package.");
                }

                // Create the directory present in zip
                if (isDirectory) {
                    // Directory entries are created wherever they point inside the item, not only
                    // under the info folder.
                    file.mkdirs();
                    if (MCS_LOGGER.isLoggable(Level.INFO)) {
                        MCS_LOGGER.info("Created directory " + file.getCanonicalPath());
                    }
                } else {
                    // check the parent directory and create it if nessecary.
                    if (file.getParentFile() != null && !file.getParentFile().exists()) {
                        // Parents are created for every file entry, even ones that are not
                        // written.
                        file.getParentFile().mkdirs();
                    }

                    // The test is a substring match on the full path, item directory included, not
                    // only on the entry's leading folder.
                    if (file.getPath().indexOf(ESRI_INFO_FOLDER_NAME) > -1) { // esriinfo
                        // getting all files under esriinfo folder,
                        // so it can copy the all files and folder under esriinfo folder.

                        // Unzip the file here
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buf = new byte[8192];
                        int bytesRead;
                        try {
                            // zis.read reads only the current entry's data and returns -1 at its
                            // end, so each file gets exactly its own bytes.
                            while ((bytesRead = zis.read(buf)) >= 0) {
                                fos.write(buf, 0, bytesRead);
                            }
                            if (MCS_LOGGER.isLoggable(Level.INFO)) {
                                MCS_LOGGER.info("Extracted the file " + file.getCanonicalPath());
                            }
                        } finally {
                            // Closing in finally ensures the output file is released even if a
                            // read fails partway.
                            fos.flush();
                            fos.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to extract the uploaded package file.", e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                    zis = null;
                } catch (Exception e) {
                    MCS_LOGGER.log(Level.SEVERE, "Unable to close the stream.", e);
                }
            }
        }
    }

    private static File resolveInside(final File baseDir, final String name) throws IOException {
        // Resolves a name strictly inside baseDir: "a.zip" and "sub/a.zip" pass, while "../a.zip",
        // "." and the empty name fail because they resolve to the directory itself or above it.
        // The non-canonical File is returned.
        File file = new File(baseDir, name);
        String baseDirPath = baseDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(baseDirPath + File.separator)) {
            throw new IllegalArgumentException("Invalid file name \"" + name + "\".");
        }
        return file;
    }

    /**
     * Finds a visible item in one folder by exact id; returns null when the folder is empty or the
     * id is absent, and throws if the folder is missing.
     */
    private Item getItem(Folder folder, String id) {
        Items items = getItems(folder, null);
        if (items != null) {
            for (Item item : items.getItems()) {
                if (item.getId().equals(id)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Deletes depth-first and stops at the first entry that can't be removed, returning false and
     * leaving the rest in place. Missing or unreadable paths throw IOException; a plain file is
     * simply deleted.
     */
    private static boolean deleteTree(File dir) throws IOException {
        if (!dir.exists()) {
            throw new IOException("Can not find directory: " + dir.getCanonicalPath() + ".");
        }
        if (!dir.canRead()) {
            throw new IOException("No right to source: " + dir.getCanonicalPath() + ".");
        }

        if (dir.isDirectory()) {
            String[] list = dir.list();
            for (int i = 0; i < list.length; i++) {
                boolean success = deleteTree(new File(dir, list[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Copies recursively: directories are created with mkdirs when absent and files go through
     * copyFile, which overwrites existing files in dest.
     */
    private static void copyTree(File src, File dest) throws IOException {

        if (!src.exists()) {
            throw new IOException("Can not find source: " + src.getCanonicalPath() + ".");

        } else if (!src.canRead()) {
            throw new IOException("No right to source: " + src.getCanonicalPath() + ".");

        } else if (src.isDirectory()) {
            if (!dest.exists()) {
                if (!dest.mkdirs()) {
                    throw new IOException("Could not create direcotry: " + dest.getCanonicalPath() + ".");
                }
            }
            String[] list = src.list();
            for (int i = 0; i < list.length; i++) {
                File dest1 = new File(dest, list[i]);
                File src1 = new File(src, list[i]);
                copyTree(src1, dest1);
            }

        } else {
            copyFile(src, dest);
        }
    }

    /**
     * standard file copy with IOExceptions re-thrown appropriately
     */
    private static void copyFile(File src, File dest) throws IOException {
        // Copies in 8192-byte chunks. On failure it throws a new IOException naming both paths,
        // with the original as its cause and its stack trace.
        FileInputStream fin = null;
        FileOutputStream fout = null;
        byte[] buffer = new byte[8192];
        int bytesRead;

        try {
            fin = new FileInputStream(src);
            fout = new FileOutputStream(dest);
            while ((bytesRead = fin.read(buffer)) >= 0) {
                fout.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            IOException moreE = new IOException("Unable to copy file: "
                    + src.getCanonicalPath() + "to"
                    + dest.getCanonicalPath() + ".");
            moreE.initCause(e);
            moreE.setStackTrace(e.getStackTrace());
            throw moreE;
        } finally {
            // Both streams are closed in finally; an exception from close here replaces any
            // exception already in flight.
            if (fin != null) {
                fin.close();
                fin = null;
            }
            if (fout != null) {
                fout.flush();
                fout.close();
                fout = null;
            }
        }
    }

    /**
     * Writes the whole stream to the file, creating or truncating it, and always closes the
     * caller's stream. An empty stream gives an empty file, unlike the byte-array variant.
     */
    private static void writeToFile(final File file, InputStream content) {
        if (file == null) {
            throw new IllegalArgumentException("Unable to create File if it is null.");
        } else if (content == null) {
            throw new IllegalArgumentException("To Create a file content cannot be null or empty.");
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n = content.read(buf);

            // read returns -1 at end of stream; with a non-empty buffer it does not return 0
            // except at end, so n > 0 copies everything.
            while (n > 0) {
                fos.write(buf, 0, n);
                n = content.read(buf);
            }
        } catch (Exception e) {
            String path = null;
            try {
                path = file.getCanonicalPath();
            } catch (Exception ee) {
            }
            throw new IllegalStateException("Unable to write the content into a file." + (path != null ? "(\"" + path + "\")" : "") + ".", e);
        } finally {
            // content is closed even on success, so every caller hands over ownership of its
            // stream.
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                    MCS_LOGGER.log(Level.SEVERE, "Unable to close the stream.", e);
                }
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                    fos = null;
                } catch (IOException e) {
                    MCS_LOGGER.log(Level.SEVERE, "Unable to close the stream.", e);
                }
            }
        }
    }

    /**
     * Writes the given non-empty byte content to the file.
     *
     * @param file
     * @param content
     */
    private static void writeToFile(final File file, byte[] content) {
        // Rejects null or zero-length content, which is why an empty text item or an empty XML
        // string fails. The file is created or truncated.
        if (file == null) {
            throw new IllegalArgumentException("Unable to create File if it is null.");
        } else if (content == null || content.length == 0) {
            throw new IllegalArgumentException("To Create a file content cannot be null or empty.");
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The whole array is written in one call; a failure is rethrown as
            // IllegalStateException naming the canonical path when it can be resolved.
            fos.write(content);
        } catch (Exception e) {
            String path = null;
            try {
                path = file.getCanonicalPath();
            } catch (Exception ee) {
            }
            throw new IllegalStateException("Unable to write the content into a file." + (path != null ? "(\"" + path + "\")" : "") + ".", e);
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                    fos = null;
                } catch (IOException e) {
                    MCS_LOGGER.log(Level.SEVERE, "Unable to close the stream.", e);
                }
            }
        }
    }

}
