package com.esri.client.app.templates;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Applicable to cached resources -- e.g. 
 * metadata.
 * <p>
 * The resource is produced by 
 * {@link StaticResourceTemplate#doResource()}; the etag
 * is checked before the resource is produced.
 * <p>
 * {@link StaticResourceTemplate.Config#etag(String)} must be called
 * in order to use etag caching.
 * 
 * @see OperationTemplate
 *
 */
public abstract class StaticResourceTemplate {
	
	public static class Config {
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
		 * The format of the response will be determined by the format of 
		 * the request.  See {@link RRequest#getFormat()}.
		 */
		public Config supportedFormats(RFormat first, RFormat...rest) {
			supportedFormats = new ArrayList<RFormat>(1 + rest.length);
			supportedFormats.add(first);
			if ( ! RUtil.isEmptyArray(rest)) supportedFormats.addAll(Arrays.asList(rest));
			return this;
		}
		
		/**
		 * This value will be used to generate an
		 * error message if an exception occurs
		 * while the resource is being produced.
		 */
		public Config executionErrorMessage(String executionErrorMessage) {
			this.executionErrorMessage = executionErrorMessage;
			return this;
		}
		
		public Config etag(String etag) {
			this.etag = etag;
			return this;
		}
	}
	
	
	
	private Config cfg;
	
	
	/**
	 * Unlike OperationTemplate, null is not checked here. A null config surfaces on the first cfg
	 * access in execute().
	 */
	public StaticResourceTemplate(Config config) {
		this.cfg = config;
	}
	
	
	public final void execute() throws ServletException, IOException {
		formatCheck();
		// The etag is the fixed Config value, so it is checked before doResource. A match skips
		// producing the resource entirely.
		if (etagMatch()) return;
		JSONObject response = null;
		try {
			// Only exceptions from doResource are caught. handleResponse runs outside the try, so
			// its exceptions propagate.
			response = doResource();
		} catch (Exception e) {
			handleException(e);
			return;
		}
		handleResponse(response);
	}
	
	
	protected abstract JSONObject doResource();
	
	
	protected abstract Map<String, Object> requestAttributes(JSONObject response);
	
	
	protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
		cfg.rreq.forward(cfg.view);
	}
	
	
	/**
	 * Only JSON is written directly. Every other format first gets requestAttributes, then goes to
	 * HTML or to handleOtherResponse. There is no error-response branch here.
	 */
	protected void handleResponse(JSONObject response) throws ServletException, IOException {
		RFormat f = cfg.rreq.getFormat();
		switch(f) {
		case JSON:
			handleJsonResponse(response);
			break;
		default:			
			//request attributes will be available to views in format-specific response-handling functions -- e.g. handleHtmlResponse()
			Map<String, Object> attrs = requestAttributes(response);
			setRequestAttributes(attrs);
			
			if (f == RFormat.HTML) {
				handleHtmlResponse(response);
				break;
			} else {
				handleOtherResponse(response);
				break;
			}
		}
	}
	
	private void setRequestAttributes(Map<String, Object> attrs) {
		if (attrs == null) return;
		for (String name : attrs.keySet()) {
			cfg.rreq.set(name, attrs.get(name));
		}
	}
	
	private boolean etagMatch() throws ServletException, IOException {
		return cfg.rreq.etagMatch(cfg.etag);
	}
	
	private void handleJsonResponse(JSONObject response) throws ServletException, IOException {
		cfg.rreq.jsonObjectResponse(response);
	}
	
	private void handleHtmlResponse(JSONObject response) throws ServletException, IOException {
		cfg.rreq.forward(cfg.view);
	}
	
	private void handleException(Exception e) throws ServletException, IOException {
		String msg = cfg.executionErrorMessage != null ? cfg.executionErrorMessage : "Error processing request";
		// There is no exception view in this Config, so failures always forward to the success
		// view.
		cfg.rreq.htmlForwardElseThrowHE(msg, cfg.view, e);
	}
	
	private void formatCheck() {
		// With no formats configured, any format passes. Otherwise, e.g. [JSON, HTML] is passed as
		// first JSON and rest [HTML].
		if (RUtil.isEmptyCollection(cfg.supportedFormats)) return;
		cfg.rreq.throwInvalidFormatHE(
				cfg.supportedFormats.get(0), 
				cfg.supportedFormats.subList(1, cfg.supportedFormats.size()).toArray(new RFormat[0]));
	}

}
