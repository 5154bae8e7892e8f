/*
 * Finds, inside a renderer JSON object, the picture symbol whose url matches a case-insensitive
 * pattern. getPictureSymbolFromRenderer reads the renderer's "type", compares it whole-string and
 * ignoring case against simple, uniqueValue and classBreaks, and passes the work to the matching
 * private helper. Each helper returns the first symbol that is a picture symbol (isPictureSymbol)
 * and whose url matches (imageHashMatches), or null. All methods are static and share no state.
 */
package com.esri.client.ags;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Utils for working with JSONObjects that represent symbols.
 *
 */
public final class SymbolUtil {

    /**
     * @param imageHash Image hash, used as a case-insensitive pattern.
     * @param image Image symbol.
     * @return True if the image's url matches the hash, false otherwise.
     */
    public static boolean imageHashMatches(String imageHash, JSONObject image) {
        // imageHash is used as regular-expression syntax, and matches requires the whole url to
        // fit it, so "abc.png" matches url "ABC.png" but not "x/abc.png". A missing url is read as
        // "".
        return image != null && image.optString("url", "").matches("(?i)" + imageHash);
    }

    public static JSONObject getPictureSymbolFromRenderer(JSONObject renderer, String imageHash) {

        // The helpers rely on this guard, because none of them checks for a null renderer or
        // pattern.
        if (renderer == null || imageHash == null) {
            return null;
        }

        String type = renderer.optString("type", "");
        // An unrecognised or missing type falls through to the final null.
        if (type.matches("(?i)simple")) {
            return getPictureSymbolFromSimpleRenderer(renderer, imageHash);
        } else if (type.matches("(?i)uniqueValue")) {
            return getPictureSymbolFromUniqueValueRenderer(renderer, imageHash);
        } else if (type.matches("(?i)classBreaks")) {
            return getPictureSymbolFromClassBreaksRenderer(renderer, imageHash);
        }

        return null;
    }

    private static JSONObject getPictureSymbolFromClassBreaksRenderer(JSONObject renderer, String imageHash) {
        // A missing array is treated as length 0. Breaks are scanned in array order, so the first
        // matching one wins.
        JSONArray classBreakInfos = renderer.optJSONArray("classBreakInfos");
        int cblen = classBreakInfos == null ? 0 : classBreakInfos.length();
        for (int i = 0; i < cblen; i++) {
            JSONObject classBreakInfo = classBreakInfos.getJSONObject(i);
            JSONObject symbol = classBreakInfo == null
                    ? null
                    : classBreakInfo.optJSONObject("symbol");
            if (isPictureSymbol(symbol) && imageHashMatches(imageHash, symbol))
                return symbol;
        }
        return null;
    }

    private static JSONObject getPictureSymbolFromUniqueValueRenderer(JSONObject renderer, String imageHash) {
        // The default symbol is tested before the per-value infos, so it wins when both match.
        JSONObject symbol = renderer.optJSONObject("defaultSymbol");
        if (isPictureSymbol(symbol) && imageHashMatches(imageHash, symbol))
            return symbol;

        JSONArray uniqueValueInfos = renderer.optJSONArray("uniqueValueInfos");
        int uvlen = uniqueValueInfos == null ? 0 : uniqueValueInfos.length();
        for (int i = 0; i < uvlen; i++) {
            JSONObject uniqueValueInfo = uniqueValueInfos.getJSONObject(i);
            symbol = uniqueValueInfo == null
                    ? null
                    : uniqueValueInfo.optJSONObject("symbol");
            if (isPictureSymbol(symbol) && imageHashMatches(imageHash, symbol))
                return symbol;
        }
        return null;
    }

    private static JSONObject getPictureSymbolFromSimpleRenderer(JSONObject renderer, String imageHash) {
        JSONObject symbol = renderer.optJSONObject("symbol");
        return isPictureSymbol(symbol) && imageHashMatches(imageHash, symbol)
                ? symbol : null;
    }

    private static boolean isPictureSymbol(JSONObject symbol) {
        // The group makes the alternation cover the whole string, so only the exact types esriPMS
        // or esriPFS (any case) count.
        return symbol != null && symbol.optString("type", "").matches("(?i)(esriPMS|esriPFS)");
    }

    private SymbolUtil() {

    }
}
