package com.esri.arcgis.rest.framework;

import com.esri.arcgis.rest.framework.util.RUtil;

/**
 * Breadcrumbs are used to track the navigation from within a REST
 * site.  The purpose of breadcrumbs is for generating HTML links
 * where a user can navigate from within a REST site to the next
 * available resource.
 * <p>
 * For example, a breadcrumb URL is often a parent of the current URL.
 * <p>
 * A breadcrumb has an {@code url} and a {@code type}.  The
 * breadcrumb {@link com.esri.arcgis.rest.framework.Breadcrumb.Type}
 * is a simple enum that provides more information about the crumb,
 * other than just it's path (url).  You might want to use the type
 * to provide special formatting for different types of breadcrumbs.
 */
public final class Breadcrumb {

	/**
	 * Provides meta data for a breadcrumb.
	 */
	public enum Type {
		RESOURCE,
		OPERATION
	}

	private String url;
	private Type type;
	private String name;

	/**
	 * Returns the url for the crumb.  This is usually the parent
	 * or upstream resource for the response.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the {@code Type} of this crumb.
	 */
	public Type getType() {
		return type;
	}

	/** Returns the element name of this crumb. */
	public String getName() {
		return name;
	}

	/**
	 * Sets the breadcrumb name for this instance.  The name
	 * is HTML-encoded before it is stored.
	 */
	public Breadcrumb setName(String name) {
		// A null name is rejected before encoding. The stored name is already HTML-encoded, so
		// renderers must not encode it again.
		if(name == null) throw new NullPointerException("name");
		this.name = RUtil.encodeHtml(name);
		return this;
	}

	public Breadcrumb setUrl(String url) {
		// Unlike the name, the url is stored without encoding.
		if(url == null) throw new NullPointerException("url");
		this.url = url;
		return this;
	}

	/**
	 * Creates a resource breadcrumb.
	 * @param name the name of the crumb
	 * @param url the URL link for the crumb.
	 */
	public static Breadcrumb newResourceInstance(String url, String name) {
		// The factories reject a null url. The name goes straight to encoding, in the same way
		// setName encodes it.
		if(url == null) throw new NullPointerException("url");
		return new Breadcrumb(url, Type.RESOURCE, name);
	}

	/**
	 * Creates an operation breadcrumb.  Useful for labeling
	 * breadcrumbs that are actually operations, for example,
	 * "query".
	 * @param name the name of the crumb
	 * @param url the URL link for the crumb.
	 */
	public static Breadcrumb newOperationInstance(String url, String name) {
		if(url == null) throw new NullPointerException("url");
		return new Breadcrumb(url, Type.OPERATION, name);
	}

	/**
	 * The constructor is private, so the type is fixed at creation through one of the two
	 * factories.
	 */
	private Breadcrumb(String url, Type type, String name) {
		this.url = url;
		this.type = type;
		this.name = RUtil.encodeHtml(name);
	}
}
