package com.esri.mcs.web;

import com.esri.commons.web.rest.JstlConstants;

/**
 * Every constant here is a compile-time constant, so classes that use one copy its value. A change
 * only reaches them once they are recompiled.
 */
public class Constants extends JstlConstants {

    /**
     * Unique id for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Content context path.
     */
    public static final String CONTENT_PATH = "content";

    /**
     * Admin context path.
     */
    public static final String ADMIN_PATH = "admin";

    /**
     * Items path.
     */
    public static final String ITEMS_PATH = "items";

    /**
     * Info path.
     */
    public static final String INFO_PATH = "info";

    /**
     * Data path.
     */
    public static final String DATA_PATH = "data";

    /**
     * Thumbnail path.
     */
    public static final String THUMBNAIL_IMAGE_PATH = "thumbnail";

    /**
     * ItemInfo XML Path.
     */
    public static final String ITEM_INFO_XML_PATH = "iteminfoxml";

    /**
     * Static path.
     */
    public static final String STATIC_PATH = "static";

    /**
     * Login path.
     */
    public static final String LOGIN_PATH = "login";

    /**
     * Logout path.
     */
    public static final String LOGOUT_PATH = "logout";

    /**
     * Generate Token path.
     */
    public static final String GENERATE_TOKEN_PATH = "generateToken";

    /**
     * All items.
     */
    public static final String ALL_ITEMS_OPERATION = "allItems";

    /**
     * Create folder.
     */
    public static final String CREATE_FOLDER_OPERATION = "createFolder";

    /**
     * Delete folder.
     */
    public static final String DELETE_FOLDER_OPERATION = "delete";

    /**
     * Add item.
     */
    public static final String ADD_ITEM_OPERATION = "addItem";

    /**
     * Delete item.
     */
    public static final String DELETE_ITEM_OPERATION = "delete";

    /**
     * Move item.
     */
    public static final String MOVE_ITEM_OPERATION = "move";

    /**
     * Redirect property for page.
     */
    public static final String REDIRECT_PARAM = "redirect";

    /**
     * Type property for page.
     */
    public static final String PACKAGE_TYPE = "type";

    /**
     * ItemInfo XML Name.
     */
    public static final String ITEM_INFO_XML = "iteminfo.xml";

    // ----------------------------------------------------------------
    // --------------------- JSP PATH AND FILES -----------------------
    // ----------------------------------------------------------------

    /**
     * Static CSS File.
     */
    public static final String STATIC_CSS_PATH = "/" + STATIC_PATH + "/esri-rest.css";

    /**
     * Content Location in www directory.
     */
    public static final String CONTENT_PAGE_LOCATION = "/www/mcs-content";

    /**
     * Root Folders.
     */
    public static final String ROOT_FOLDERS_PAGE = CONTENT_PAGE_LOCATION + "/view-root-folders.jsp";

    /**
     * Folders.
     */
    public static final String FOLDERS_PAGE = CONTENT_PAGE_LOCATION + "/view-folders.jsp";

    /**
     * Items.
     */
    public static final String ITEMS_PAGE = CONTENT_PAGE_LOCATION + "/view-items.jsp";

    /**
     * Item.
     */
    public static final String ITEM_PAGE = CONTENT_PAGE_LOCATION + "/view-item.jsp";

    /**
     * Item link.
     */
    public static final String ITEMS_LINK_PAGE = CONTENT_PAGE_LOCATION + "/view-item-link.jsp";

    /**
     * Admin Location in www directory.
     */
    public static final String ADMIN_PAGE_LOCATION = "/www/mcs-admin";

    /**
     * Create Folder.
     */
    public static final String CREATE_FOLDER_PAGE = ADMIN_PAGE_LOCATION + "/create-folder.jsp";

    /**
     * Delete Folder.
     */
    public static final String DELETE_FOLDER_PAGE = ADMIN_PAGE_LOCATION + "/delete-folder.jsp";

    /**
     * Add Item.
     */
    public static final String ADD_ITEM_PAGE = ADMIN_PAGE_LOCATION + "/add-item.jsp";

    /**
     * Delete Item.
     */
    public static final String DELETE_ITEM_PAGE = ADMIN_PAGE_LOCATION + "/delete-item.jsp";

    /**
     * Move Item.
     */
    public static final String MOVE_ITEM_PAGE = ADMIN_PAGE_LOCATION + "/move-item.jsp";
}
