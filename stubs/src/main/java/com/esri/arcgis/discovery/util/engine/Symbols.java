// Stand-in helper of the GIS engine: draws a symbol of the REST API (esriSMS, esriSLS, esriSFS, esriPMS) as a
// small swatch image, as legends and symbol services hand out (platform code not in this repository).
package com.esri.arcgis.discovery.util.engine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws a JSON symbol as an ARGB swatch with Java2D and builds legend JSON from such swatches.
 * draw picks by type: a picture symbol decoded from base64 imageData, a line across the middle, a
 * filled rectangle with an optional outline, or otherwise a marker, a circle or square of size*4/3
 * capped to the swatch. legendEntry encodes the swatch as PNG and sets its MD5 hex as "url".
 * legend makes one entry per uniqueValue or classBreaks info (plus the defaultSymbol), or a single
 * entry for any other renderer.
 */
final class Symbols {
    private Symbols() {}

    static Color color(JSONArray c, Color dflt) {
        if (c == null || c.length() < 3) return dflt;
        return new Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
    }

    static BufferedImage draw(JSONObject symbol, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        String type = symbol == null ? "" : symbol.optString("type", "");
        JSONObject outline = symbol == null ? null : symbol.optJSONObject("outline");
        Color fill = color(symbol == null ? null : symbol.optJSONArray("color"), Color.GRAY);
        if (type.equals("esriPMS") && symbol.has("imageData")) {
            try { g.drawImage(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(symbol.getString("imageData")))), 0, 0, w, h, null); }
            catch (Exception e) { throw new IllegalArgumentException("Invalid picture symbol", e); }
        } else if (type.equals("esriSLS")) {
            g.setColor(fill); g.setStroke(new BasicStroke((float) symbol.optDouble("width", 1)));
            g.drawLine(1, h / 2, w - 2, h / 2);
        } else if (type.equals("esriSFS")) {
            g.setColor(fill); g.fillRect(1, 1, w - 2, h - 2);
            if (outline != null) { g.setColor(color(outline.optJSONArray("color"), Color.BLACK)); g.setStroke(new BasicStroke((float) outline.optDouble("width", 1))); g.drawRect(1, 1, w - 3, h - 3); }
        } else {
            int s = (int) Math.min(Math.min(w, h) - 2, symbol == null ? 8 : symbol.optDouble("size", 8) * 4 / 3);
            g.setColor(fill);
            if (symbol != null && symbol.optString("style").equals("esriSMSSquare")) g.fillRect((w - s) / 2, (h - s) / 2, s, s); else g.fillOval((w - s) / 2, (h - s) / 2, s, s);
            if (outline != null) { g.setColor(color(outline.optJSONArray("color"), Color.BLACK)); g.drawOval((w - s) / 2, (h - s) / 2, s, s); }
        }
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) {
        try { ByteArrayOutputStream bo = new ByteArrayOutputStream(); javax.imageio.ImageIO.write(img, "png", bo); return bo.toByteArray(); }
        catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    /** A legend entry: label, values, the swatch as base64 PNG and its hash as "url" (the image key). */
    static JSONObject legendEntry(String label, JSONArray values, JSONObject symbol, int w, int h) {
        byte[] png = png(draw(symbol, w, h));
        String hash;
        try { hash = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(png))); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        JSONObject o = new JSONObject().put("label", label == null ? "" : label).put("url", hash)
            .put("imageData", java.util.Base64.getEncoder().encodeToString(png)).put("contentType", "image/png").put("height", h).put("width", w);
        if (values != null) o.put("values", values);
        return o;
    }

    /** Legend entries of a renderer (simple, uniqueValue, classBreaks). */
    static JSONArray legend(JSONObject renderer, int w, int h) {
        JSONArray out = new JSONArray();
        if (renderer == null) return out;
        String type = renderer.optString("type");
        if (type.equals("uniqueValue")) {
            JSONArray infos = renderer.optJSONArray("uniqueValueInfos");
            for (int i = 0; infos != null && i < infos.length(); i++) {
                JSONObject u = infos.getJSONObject(i);
                out.put(legendEntry(u.optString("label", u.optString("value")), new JSONArray().put(u.optString("value")), u.optJSONObject("symbol"), w, h));
            }
            if (renderer.has("defaultSymbol")) out.put(legendEntry(renderer.optString("defaultLabel", "<all other values>"), null, renderer.getJSONObject("defaultSymbol"), w, h));
        } else if (type.equals("classBreaks")) {
            JSONArray infos = renderer.optJSONArray("classBreakInfos");
            for (int i = 0; infos != null && i < infos.length(); i++) {
                JSONObject b = infos.getJSONObject(i);
                out.put(legendEntry(b.optString("label", String.valueOf(b.opt("classMaxValue"))), new JSONArray().put(b.opt("classMaxValue")), b.optJSONObject("symbol"), w, h));
            }
        } else out.put(legendEntry(renderer.optString("label", ""), null, renderer.optJSONObject("symbol"), w, h));
        return out;
    }
}
