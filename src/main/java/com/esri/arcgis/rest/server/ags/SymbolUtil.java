/*
 * Finds the picture symbol inside a renderer JSON whose "url" matches a given image hash.
 * getPictureSymbolFromRenderer reads the renderer type, compared without regard to case, and hands
 * off to a helper for simple, unique-value or class-breaks renderers. Each helper returns the
 * first symbol that passes both isPictureSymbol and imageHashMatches. Null is returned for a null
 * argument, an unknown type or no match.
 */
package com.esri.arcgis.rest.server.ags;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SymbolUtil {

    public static boolean imageHashMatches(String imageHash, JSONObject image) {
        // The hash is used as a case-insensitive regex that must match the whole url; for example
        // "abc" matches "ABC" but not "abc.png".
        return (image != null) && image.optString("url", "").matches("(?i)" + imageHash);
    }

    public static JSONObject getPictureSymbolFromRenderer(JSONObject renderer, String imageHash) {
        if ((renderer == null) || (imageHash == null)) {
            return null;
        }
        String type = renderer.optString("type", "");
        // The type must equal "simple", "uniqueValue" or "classBreaks" in full, in any letter
        // case; any other type yields null.
        if (type.matches("(?i)simple")) {
            return getPictureSymbolFromSimpleRenderer(renderer, imageHash);
        } else if (type.matches("(?i)uniqueValue")) {
            return getPictureSymbolFromUniqueValueRenderer(renderer, imageHash);
        } else if (type.matches("(?i)classBreaks")) {
            return getPictureSymbolFromClassBreaksRenderer(renderer, imageHash);
        } else {
            return null;
        }
    }

    private static JSONObject getPictureSymbolFromClassBreaksRenderer(JSONObject renderer, String imageHash) {
        JSONArray classBreakInfos = renderer.optJSONArray("classBreakInfos");
        int cblen = (classBreakInfos == null) ? 0 : classBreakInfos.length();
        // Breaks are scanned in array order and the first matching symbol is returned; a missing
        // "classBreakInfos" array means zero iterations.
        for (int i = 0; i < cblen; i++) {
            JSONObject classBreakInfo = classBreakInfos.getJSONObject(i);
            JSONObject symbol = (classBreakInfo == null) ? null : classBreakInfo.optJSONObject("symbol");
            if (isPictureSymbol(symbol) && imageHashMatches(imageHash, symbol)) {
                return symbol;
            }
        }
        return null;
    }

    private static JSONObject getPictureSymbolFromUniqueValueRenderer(JSONObject renderer, String imageHash) {
        // The default symbol is checked before the per-value symbols, so it wins when both match.
        JSONObject symbol = renderer.optJSONObject("defaultSymbol");
        if (isPictureSymbol(symbol) && imageHashMatches(imageHash, symbol)) {
            return symbol;
        }
        JSONArray uniqueValueInfos = renderer.optJSONArray("uniqueValueInfos");
        int uvlen = (uniqueValueInfos == null) ? 0 : uniqueValueInfos.length();
        for (int i = 0; i < uvlen; i++) {
            JSONObject uniqueValueInfo = uniqueValueInfos.getJSONObject(i);
            symbol = (uniqueValueInfo == null) ? null : uniqueValueInfo.optJSONObject("symbol");
            if (isPictureSymbol(symbol) && imageHashMatches(imageHash, symbol)) {
                return symbol;
            }
        }
        return null;
    }

    private static JSONObject getPictureSymbolFromSimpleRenderer(JSONObject renderer, String imageHash) {
        JSONObject symbol = renderer.optJSONObject("symbol");
        return (isPictureSymbol(symbol) && imageHashMatches(imageHash, symbol)) ? symbol : null;
    }

    private static boolean isPictureSymbol(JSONObject symbol) {
        // Only esriPMS and esriPFS types, in any letter case, count as picture symbols.
        return (symbol != null) && symbol.optString("type", "").matches("(?i)(esriPMS|esriPFS)");
    }

    private SymbolUtil() {

    }
}
