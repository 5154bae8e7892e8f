/*
 * Describes how an HTML page is put together: the template, header and content JSPs, a title, an
 * optional JSON link, an API reference URL and extra links. Instances come from the two factories
 * and are adjusted through setters that return the same object for chaining. The static helpers
 * build absolute JSP paths under the framework and app folders.
 */
package com.esri.arcgis.rest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class RView {
    public static final String FRAMEWORK_FOLDER = "/www/framework";
    public static final String APP_FOLDER = "/www/app";
    /**
     * A relative query string, so the JSON link points at the current resource in pjson format.
     */
    public static final String DEFAULT_JSON_URL = "?f=pjson";
    public static final String DEFAULT_TEMPLATE_JSP = "/www/framework/common/template.jsp";
    public static final String DEFAULT_HEADER_JSP = "/www/app/common/header.jsp";
    
    /**
     * The template and header default to the shared framework template and app header unless
     * replaced.
     */
    private String templateJsp = DEFAULT_TEMPLATE_JSP;    
    private String headerJsp = DEFAULT_HEADER_JSP;
    private String contentJsp;
    private String title;  
    private String jsonUrl;
    private String apiRefUrl;
    private Collection<RLink> links;
    
    /**
     * Private, so the factories are the only way to build one.
     */
    private RView(String contentJsp, String title, String jsonUrl) {
        this.contentJsp = contentJsp;
        this.title = title;
        this.jsonUrl = jsonUrl;
    }
    
    /**
     * Leaves the JSON URL null, so the page gets no JSON link unless one is set later.
     */
    public static RView newInstance(String contentJsp, String title) {
        return new RView(contentJsp, title, null);
    }
    
    public static RView newInstanceWithDefaultJsonUrl(String contentJsp, String title) {
        return new RView(contentJsp, title, DEFAULT_JSON_URL);
    }
    
    /**
     * Caller gets an absolute path on /www/framework folder.  
     * @param relativePath relativePath refer to the path, excluding the /www/framework such as /common/template.jsp 
     */
    public static String frameworkFilePath(String relativePath) {
        // Plain concatenation, so the relative path needs a leading slash: "/common/error.jsp"
        // gives "/www/framework/common/error.jsp", but "common/x.jsp" would give
        // "/www/frameworkcommon/x.jsp".
        return FRAMEWORK_FOLDER + relativePath;
    }
    
    /**
     * Caller gets an absolute path on /www/app folder.  
     * @param relativePath relativePath refer to the path, excluding the /www/app such as /common/header.jsp 
     */
    public static String appFilePath(String relativePath) {
        // Same concatenation rule under "/www/app".
        return APP_FOLDER + relativePath;
    }
    
    public String getContentJsp() {
        return contentJsp;
    }
    public RView setContentJsp(String contentJsp) {
        this.contentJsp = contentJsp;
        return this;
    }
    public String getTitle() {
        return title;
    }
    public RView setTitle(String title) {
        this.title = title;
        return this;
    }
    public String getJsonUrl() {
        return jsonUrl;
    }
    public RView setJsonUrl(String jsonUrl) {
        this.jsonUrl = jsonUrl;
        return this;
    }
    public String getApiRefUrl() {
        return apiRefUrl;
    }
    public RView setApiRefUrl(String apiRefUrl) {
        this.apiRefUrl = apiRefUrl;
        return this;
    }
    public String getTemplateJsp() {
        return templateJsp;
    }
    public RView setTemplateJsp(String templateJsp) {
        this.templateJsp = templateJsp;
        return this;
    }
    
    public String getHeaderJsp() {
        return headerJsp;
    }
    public RView setHeaderJsp(String headerJsp) {
        this.headerJsp = headerJsp;
        return this;
    }
    
    /**
     * Returns an immutable empty list when no link was added, and otherwise the internal list
     * itself, so changes made by callers show up in the view.
     */
    public Collection<RLink> getLinks() {
        if (links == null) 
            return Collections.emptyList();
        return links;
    }
    
    /**
     * A null link throws. The list is created on first use and keeps insertion order, and
     * duplicates are allowed.
     */
    public RView addLink(RLink link) {
        if (link == null)
            throw new IllegalArgumentException();
        if (links == null)
            links = new ArrayList<RLink>();
        links.add(link);
        return this;
    }
    
    @Override
    public String toString() {
        // For example "Home: /x.jsp (/www/framework/common/template.jsp)".
        return title + ": " + contentJsp + " (" + templateJsp + ")";
    }

}
