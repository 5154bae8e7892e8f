// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: response
// formats, chosen by the "f" request parameter.
package com.esri.commons.web.rest;

public enum Format {
    HTML, JSON, PJSON;

    /** "json" and "pjson" (any case) pick those formats; anything else is HTML. */
    public static Format fromParameter(String f) {
        if (f != null) {
            for (Format format : values()) {
                if (format.name().equalsIgnoreCase(f)) {
                    return format;
                }
            }
        }
        return HTML;
    }
}
