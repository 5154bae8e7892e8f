package com.esri.rf;

/**
 * An enumeration that defines standard ArcGIS web formats, such as JSON, AMF,
 * etc. These formats are implemented differently by different services.
 * The <code>RFormat</code> class can be used by handler and operation
 * implementations to define the structure of their response.
 */
public enum RFormat {

	/**
	 * The response is a human-readable HTML page.
	 */
	HTML("html"),
	/**
	 * The response is a structured JSON object.
	 */
	JSON("json"),
	/**
	 * The response is binary-encoded AMF data.
	 */
	AMF("amf"),
	/**
	 * The response contains a KML file compressed as a KMZ file.
	 */
	KMZ("kmz"),
	/**
	 * The response contains an image file.
	 */
	IMAGE("image"),
	/**
	 * The response contains a predefined JavaScript object for querying an
	 * endpoint.
	 */
	JSAPI("jsapi"),
	/**
	 * The response describes the schema or structure of a resource.
	 */
	SCHEMA("schema"),
	/**
	 * The response is an ArcGIS layer file.
	 */
	LAYER("lyr"),
	/**
	 * The response is an XML file.
	 */
	XML("xml"),
	/**
	 * A custom format.
	 * When getting a format from {@link #getFormat(java.lang.String) }, this
	 * value is returned if the name does not match a known format.
	 */
	CUSTOM("custom"),
	/**
	 * The response is a sitemap.
	 */
	SITEMAP("sitemap"),
	/**
	 * The response is a geo sitemap.
	 */
	GEOSITEMAP("geositemap"),
	/**
	 * The response is an NMF file.
	 */
	NMF("nmf"),
	/**
	 * The response is a help page.
	 */
	HELP("help");
	/**
	 * This is the URL form of the name, which can differ from the constant name, for example lyr
	 * for LAYER.
	 */
	private String name;

	private RFormat(String name) {
		this.name = name;
	}

	/**
	 * Checks if this format matches the specified format.
	 * @param format A format to check against
	 * @return {@code true} if {@code format} is this format
	 */
	public boolean isFormatIn(RFormat format) {
		return format != null && format == this;
	}

	/**
	 * Checks if this format matches any of the specified formats.
	 * @param f1 The first format to check against
	 * @param f2 Zero or more additional formats to check against
	 * @return {@code true} if any of the specified formats are this format
	 */
	public boolean isFormatIn(RFormat f1, RFormat... f2) {
		if (f1 == null) {
			return false;
		} else if (f1 == this) {
			return true;
		}
		for (RFormat f : f2) {
			if (f == this) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the format corresponding to the specified name.
	 * If {@code name} is {@code null}, this returns {@link #HTML}. The names
	 * are case-insensitive. If the name does not match a known format, this
	 * returns {@link #CUSTOM}.
	 * @param name The name of the format
	 */
	public static RFormat getFormat(String name) {
		if (name == null) {
			return RFormat.HTML;
		} else if (name.matches("(?i)pjson")) {
			return RFormat.JSON;
		}
		// Lookup uses the URL name, not the constant name. For example, lyr gives LAYER, but layer
		// gives CUSTOM.
		for (RFormat f : values()) {
			if (f.name.equalsIgnoreCase(name)) {
				return f;
			}
		}
		// An empty string reaches this point and gives CUSTOM, not HTML.
		return RFormat.CUSTOM;
	}

	/**
	 * @return The name of the format, as used in URLs
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// This returns the URL name, so valueOf(toString()) fails for every constant.
		return name;
	}
}
