/*
 * Describes one hyperlink by its display name, URL and optional target window. The constructor
 * requires a name and a URL, and the setters return the same object so calls can be chained.
 */
package com.esri.arcgis.rest.framework;

public final class RLink {
    /**
     * The standard HTML target value that opens the link in a new window or tab.
     */
    public static String BLANK_TARGET = "_blank";
    
    private String name;
    private String url;
    private String target;
    
    /**
     * A null name or URL throws `IllegalArgumentException`, but a null target is allowed.
     */
    public RLink(String name, String url, String target) {
        if (name == null || url == null)
            throw new IllegalArgumentException();
        this.name = name;
        this.url = url;
        this.target = target;
    }
    
    public RLink(String name, String url) {
        this(name, url, null);
    }
    
    public String getName() {
        return name;
    }
    /**
     * The setters do not repeat the constructor's null checks.
     */
    public RLink setName(String name) {
        this.name = name;
        return this;
    }
    public String getUrl() {
        return url;
    }
    public RLink setUrl(String url) {
        this.url = url;
        return this;
    }
    public String getTarget() {
        return target;
    }
    public RLink setTarget(String target) {
        this.target = target;
        return this;
    }
    
    @Override
    public String toString() {
        // Prints, for example, "Help[null]" when no target is set.
        return name + "[" + target + "]";
    }

}
