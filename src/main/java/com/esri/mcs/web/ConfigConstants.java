/*
 * Reads application settings from AppConfig into static fields once, when the class is first
 * initialized, so later changes to the configuration are not seen. Most settings stay raw strings,
 * one is turned into a boolean, and two comma-separated settings are split into lists.
 */
package com.esri.mcs.web;

import com.esri.commons.web.data.AppConfig;
import com.esri.commons.web.rest.JstlConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigConstants extends JstlConstants {

    /**
     * Unique id for serialization.
     */
    private static final long serialVersionUID = 1L;

    public static final String CONTENT_STORE_DEFAULT_IMPL = AppConfig.getProperty("content.store.impl.class");
    
    public static final String CONTENT_DIRECTORY_LOCATION = AppConfig.getProperty("FileSystemStoreImpl.content.base.loc");

    public static final String CONTENT_DIRECTORY_NAME = AppConfig.getProperty("FileSystemStoreImpl.content.dir.name");

    public static final String ADMIN_SECURITY_ROLES = AppConfig.getProperty("admin.security.roles");

    public static final String CONTENT_SECURITY_ROLES = AppConfig.getProperty("content.security.roles");

    public static final String ADMIN_MOBILE_TITLE = AppConfig.getProperty("app.admin.title");

    public static final String CONTENT_ROOT_DIR_NAMES = AppConfig.getProperty("content.root.dir.names");

    public static final String CONTENT_ROOT_DIR_TYPES = AppConfig.getProperty("content.root.dir.types");

    public static final String CONTENT_ROOT_DIR_PACKAGE_TYPES = AppConfig.getProperty("content.root.dir.package.types");

    public static final String CONTENT_ROOT_DIR_INCLUDE_THUMBNAILS = AppConfig.getProperty("content.root.dir.include.thumbnails");

    public static final String ITEMINFO_XML_NODES_CREATE = AppConfig.getProperty("iteminfo.xml.nodes.create");

    public static final String ITEMINFO_XML_NODES_CREATE_TYPE = AppConfig.getProperty("iteminfo.xml.nodes.create.type");

    public static final String ITEMINFO_XML_NODES_VIEW = AppConfig.getProperty("iteminfo.xml.nodes.view");

    /**
     * Boolean.valueOf gives true only for the text true in any letter case, and a null property
     * gives false.
     */
    public static final boolean MARK_DELETE_ITEM = Boolean.valueOf(AppConfig.getProperty("mark.item.delete"));
    
    public static List<String> UPLOAD_INCLUDE_LIST = null;

    public static List<String> THUMBNAIL_INCLUDE_LIST = null;

    static {
        try {
            // Splitting keeps any spaces around entries, so jpg, png gives jpg and " png". The
            // list that Arrays.asList returns cannot grow.
            UPLOAD_INCLUDE_LIST = Arrays.asList(AppConfig.getProperty("file.uploads.include.list").split(","));
            THUMBNAIL_INCLUDE_LIST = Arrays.asList(AppConfig.getProperty("thumbnail.uploads.include.list").split(","));
        } catch (Exception ex) {
            // Any exception while reading or splitting either property, such as a null value,
            // resets both lists to empty. A good upload list is then dropped even when only the
            // thumbnail setting failed.
            UPLOAD_INCLUDE_LIST = new ArrayList<String>();
            THUMBNAIL_INCLUDE_LIST = new ArrayList<String>();
        }
    }

}
