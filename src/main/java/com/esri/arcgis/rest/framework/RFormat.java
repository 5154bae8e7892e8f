/*
 * Maps the `f` format parameter of a REST request to a fixed set of output formats. Each constant
 * carries a lower-case short name that is used both for parsing in `getFormat` and for printing in
 * `toString`. The `isFormatIn` overloads check by identity whether this format is one of the given
 * ones.
 */
package com.esri.arcgis.rest.framework;

public enum RFormat {
    HTML("html"), JSON("json"), BIN("bin"), FILE("file"), KMZ("kmz"), IMAGE("image"),
    JSAPI("jsapi"), SCHEMA("schema"), LAYER("lyr"), XML("xml"), CUSTOM("custom"),
    SITEMAP("sitemap"), GEOSITEMAP("geositemap"), HELP("help"), GEOJSON("geojson"), PGEOJSON("pgeojson"), PBF("pbf"), PITEMX("pitemx");
    
    /**
     * The short name, which is not always the constant's name: `LAYER` is "lyr".
     */
    private String name;
    
    private RFormat(String name) {
        this.name = name;
    }
    
    public boolean isFormatIn(RFormat format) {
        return (format != null && format == this);
    }
    
    /**
     * A null `first` returns false without looking at `rest`. Otherwise this format matches if it
     * is `first` or appears anywhere in `rest`.
     */
    public boolean isFormatIn(RFormat first, RFormat ... rest) {
        if (first == null)
            return false;
        if (first == this)
            return true;
        for(RFormat format : rest) {
            if (format == this)
                return true;
        }
        return false;
    }
    
    /**
     * A missing value gives `HTML` and "pjson" in any case gives `JSON`. Otherwise the value is
     * matched case-insensitively against the short names, so "LYR" gives `LAYER` but "layer" does
     * not. Any unmatched value, including "", gives `CUSTOM`.
     */
    public static RFormat getFormat(String name) {
        //if the format parameter is missing from the request, html will be returned
        if (name == null) {
            return HTML;
        }
        
        try {
            // pjson is treated as json
            if (name.matches("(?i)pjson")) {
                return JSON;
            }
            RFormat[] formats = RFormat.values();
            for(RFormat format : formats) {
                if (format.name.equalsIgnoreCase(name)) {
                    return format;
                }
            }
        } catch (Exception e) {
            return HTML;
        }
        return CUSTOM;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Prints the short name, so `LAYER` prints as "lyr" rather than "LAYER".
     */
    @Override
    public String toString() {
        return name;
    }

}
