// Stand-in for the platform HTML input filter (escapes markup in user input) (com.esri.arcgis.discovery.util.HTMLInputFilter, platform code not in this repository).
package com.esri.arcgis.discovery.util;



public class HTMLInputFilter {
    private final boolean debug, encodeQuotes;
    public HTMLInputFilter(boolean debug, boolean encodeQuotes) { this.debug = debug; this.encodeQuotes = encodeQuotes; }
    public String filter(String input) {
        if (input == null) return null;
        String s = input.replaceAll("(?is)<\\s*script[^>]*>.*?<\\s*/\\s*script\\s*>", "");
        s = s.replace("<", "&lt;").replace(">", "&gt;");
        if (encodeQuotes) s = s.replace("\"", "&quot;");
        return s;
    }
}
