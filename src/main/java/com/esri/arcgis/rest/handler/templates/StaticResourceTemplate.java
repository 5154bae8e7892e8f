package com.esri.arcgis.rest.handler.templates;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Templatize interaction with static resources.
 * <blockquote>
 * <ul>
 * <li/>Handles html requests by forwarding to the view.
 * <li/>Handles json requests by returning json.
 * <li/>Convenient for returning a .jsp reporting content..
 * </ul>
 * </blockquote>
 * 
 */
public abstract class StaticResourceTemplate {
	private Config cfg;

	/**
	 * Entry point via class instance.
	 * 
	 * @see StaticResourceTemplate
	 * @param cfg
	 *            configuration for the request
	 */
	public StaticResourceTemplate(Config cfg) {
		this.cfg = cfg;
	}

	/**
	 * Runs the template.
	 * <blockquote>
	 * <ul>
	 * <li/>Check supported formats
	 * <li/>Check etag
	 * <li/>Obtain the resource
	 * <li/>Handle the response (json, html, xml or other)
	 * </ul>
	 * </blockquote>
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	public final void execute() throws ServletException, IOException {
		// The format check runs before the etag check and before doResource, so the request's
		// format handling sees the configured formats before any resource work is done.
		formatCheck();

		// On an etag match execute returns here, and neither doResource nor handleResponse runs.
		if (etagMatch()) {
			return;
		}

		// obtain the resource

		JSONObject response = null;
		// Any exception from doResource, unchecked ones included, goes to handleException and ends
		// execution, so handleResponse never runs after a failed lookup.
		try {
			response = doResource();
		} catch (Exception e) {
			handleException(e);
			return;
		}

		// handle output appropriately, typically forward to a html jsp view
		handleResponse(response);

	}

	/**
	 * Obtain the resource.
	 * 
	 * @return response object with info for the template.
	 */
	protected abstract JSONObject doResource();

	/**
	 * Request attributes to load.
	 * <p/>
	 * Typically extract an object from <code>response</code> and assign them
	 * with an associated name. Names are handy when referenced in views.
	 * 
	 * @see RRequest#forward(RView)
	 * @param response
	 * @return null if no request attributes need to be set;
	 */
	protected abstract Map<String, Object> requestAttributes(JSONObject response);

	/**
	 * Handle the response for formats other than json, html and xml.
	 * <p/>
	 * Override if returning a binary response.
	 * 
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void handleOtherResponse(JSONObject response)
			throws ServletException, IOException {
		cfg.rreq.forward(cfg.view);
	}

	/**
	 * Handle the response.
	 * <p/>
	 * Json is written out directly. For all other formats the map returned by
	 * {@link #requestAttributes(JSONObject)} is loaded as request attributes
	 * before the response is handled.
	 * 
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void handleResponse(JSONObject response)
			throws ServletException, IOException {
		RFormat f = cfg.rreq.getFormat();
		// JSON writes the resource object directly and never calls requestAttributes. Every other
		// format loads the attribute map onto the request first, and the XML branch reuses that
		// same map.
		switch (f) {

		case JSON:
			handleJsonResponse(response);

			break;
		default:
			/*
			 * Bean attribs visible to jsp.
			 */
			Map<String, Object> attrs = requestAttributes(response);
			setRequestAttributes(attrs);

			if (f == RFormat.HTML) {
				handleHtmlResponse(response);
			} else if (f == RFormat.XML) {
				handleXmlAttachmentResponse(response, attrs);

			} else {
				handleOtherResponse(response);
			}
			break;
		}

	}

	/**
	 * A null map means there is nothing to set.
	 */
	private void setRequestAttributes(Map<String, Object> attrs) {
		if (attrs == null) {
			return;
		}
		for (String name : attrs.keySet()) {
			cfg.rreq.set(name, attrs.get(name));
		}
	}

	private boolean etagMatch() throws ServletException, IOException {
		return cfg.rreq.etagMatch(cfg.etag);

	}

	private void handleJsonResponse(JSONObject response)
			throws ServletException, IOException {
		cfg.rreq.jsonObjectResponse(response);
	}

	private void handleHtmlResponse(JSONObject response)
			throws ServletException, IOException {
		cfg.rreq.forward(cfg.view);

	}

	/**
	 * Writes the <code>content</code> attribute as an xml response.
	 * 
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleXmlResponse(JSONObject response,
			Map<String, Object> attrs) throws ServletException, IOException {
		byte[] content = (byte[]) attrs.get("content");
		ClientAppUtil.writeXmlResponse(cfg.rreq, content);
	}

	/**
	 * Writes the <code>content</code> attribute as an xml response, as an
	 * attachment when a <code>filename</code> attribute is present.
	 * 
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleXmlAttachmentResponse(JSONObject response,
			Map<String, Object> attrs) throws ServletException, IOException {
		// Without a Content-Type entry in the attributes, the XML body goes out as
		// text/xml;charset=UTF-8.
		final String xmlSoapMt = "text/xml;charset=UTF-8";
		if (attrs == null) {
			attrs = Collections.emptyMap();
		}
		String contentType = (String) attrs.get("Content-Type");
		contentType = contentType == null ? xmlSoapMt : contentType;

		final String Filename = "filename";
		String filename = (String) attrs.get(Filename);
		// Cache-Control is read from the request attribute, not from the returned attributes map.
		// Without one, max-age=0,must-revalidate makes clients revalidate on every use.
		String cacheControl = (String) cfg.rreq.get("Cache-Control");

		byte[] content = (byte[]) attrs.get("content");

		final Map<String, Object> headers = RUtil.toMap("Content-Type", contentType,
				"Cache-Control", cacheControl != null ? cacheControl
						: "max-age=0,must-revalidate");

		// Only a present filename makes the response an attachment, and the name is placed inside
		// the quotes as given.
		if (filename != null) {
			headers.put("content-disposition", "attachment; filename = \""
					+ filename + "\"");
		}

		cfg.rreq.writeByteArrayResponse(content, headers);

	}

	/**
	 * Writes a binary response.
	 * 
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleBinResponse(AGSResponse response)
			throws ServletException, IOException {
		JSONObject responseProperties = response.getResponseProperties();

		final String contentType = responseProperties.optString("Content-Type",
				"application/octet-stream");

		final String filename = responseProperties.optString("filename", null);

		String cacheControl = (String) cfg.rreq.get("Cache-Control");

		final Map<String, Object> headers = RUtil.toMap("Content-Type", contentType,
				"Cache-Control", cacheControl != null ? cacheControl
						: "max-age=0,must-revalidate");

		if (filename != null) {
			headers.put("content-disposition", "attachment; filename = \""
					+ filename + "\"");
		}

		cfg.rreq.writeByteArrayResponse(response.getResponse(), headers);

	}

	/**
	 * Without a configured message, a generic one is used. The message, the view and the cause all
	 * go to the request.
	 */
	private void handleException(Exception e) throws ServletException,
			IOException {

		String msg = cfg.executionErrorMessage != null ? cfg.executionErrorMessage
				: "Error processing request";

		cfg.rreq.htmlForwardElseThrowHE(msg, cfg.view, e);
	}

	private void formatCheck() {
		// A null or empty format list skips the check. Otherwise the first format is passed
		// separately from the rest; for example, (HTML, JSON, JSAPI) becomes HTML plus {JSON,
		// JSAPI}.
		if (RUtil.isEmptyCollection(cfg.supportedFormats)) {
			return;
		}
		cfg.rreq.throwInvalidFormatHE(cfg.supportedFormats.get(0),
				cfg.supportedFormats.subList(1, cfg.supportedFormats.size())
						.toArray(new RFormat[0]));
	}

	/**
	 * Control template behavior : What views stand out Which formats to support
	 * etc
	 * 
	 */
	public static class Config {
		/**
		 * rreq and view come from the constructor. The format list, error message and etag stay
		 * null until their setters are called.
		 */
		private RRequest rreq;
		private RView view;
		private List<RFormat> supportedFormats;
		private String executionErrorMessage;
		private String etag;

		public Config(RRequest rreq, RView view) {
			this.rreq = rreq;
			this.view = view;
		}

		/**
		 * Protect against response request formats not supported by the specific
		 * implementation.
		 * 
		 * @param format
		 *            first format in the array
		 * @param formats
		 *            varargs
		 * @return configuration instance ready the next configuration item
		 */
		public Config supportedFormats(RFormat format, RFormat... formats) {
			// Sized to hold the leading format plus the varargs, and the leading format is always
			// element 0.
			this.supportedFormats = new ArrayList<RFormat>(1 + formats.length);
			this.supportedFormats.add(format);
			if (!RUtil.isEmptyArray(formats)) {
				this.supportedFormats.addAll(Arrays.asList(formats));
			}
			return this;

		}

		public Config supportedFormats(RFormat[] formats) {
			this.supportedFormats = new ArrayList<RFormat>(Arrays.asList(formats));
			return this;
		}

		/**
		 * Error usage message.
		 * 
		 * @param executionErrorMessage
		 * @return configuration instance ready the next configuration item
		 */
		public Config executionErrorMessage(String executionErrorMessage) {
			this.executionErrorMessage = executionErrorMessage;
			return this;
		}

		/**
		 * Set {@link RRequest} handler etag.
		 * 
		 * @param etag
		 * @return configuration instance ready the next configuration item
		 */
		public Config etag(String etag) {
			this.etag = etag;
			return this;
		}

	}
}
