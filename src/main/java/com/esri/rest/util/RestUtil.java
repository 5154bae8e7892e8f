/*
 * Escapes text for use inside JSON string literals and HTML markup.
 */
package com.esri.rest.util;

/** Escaping for JSON strings and HTML text. */
public class RestUtil {
	public static boolean a;

	public static String encodeJson(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String encodeHtml(String s) {
		// The ampersand is replaced first, so the entities added later are not escaped again.
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
