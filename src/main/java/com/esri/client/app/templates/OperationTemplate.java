package com.esri.client.app.templates;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.util.ClientUtil;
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
 * Template for one request: execute() checks the format, optionally gathers and validates params,
 * runs doOperation, then dispatches the response by request format. Subclasses supply doOperation
 * and requestAttributes and may override the protected hooks.
 */
public abstract class OperationTemplate {
	
	public static class Config {
		private RRequest rreq;
		private RView view;
		private List<RFormat> supportedFormats;
		private String paramsErrorMessage;
		private String executionErrorMessage;
		private String imageContentType;
		private String kmzFileName;
		private boolean gatherParams = true;
		private boolean emptyQueryStringAllowed = false;
		private boolean postOnly = false;
		private RView exceptionView;
		private String staticEtagValue = null;
		public Config(RRequest rreq, RView view) {
			this.rreq = rreq;
			this.view = view;
		}
		
		/**
		 * The format of the response will be determined by the format of 
		 * the request.  See {@link RRequest#getFormat()}.
		 */
		public Config supportedFormats(RFormat first, RFormat...rest) {
			// Keeps the call order, e.g. supportedFormats(JSON, HTML, KMZ) gives [JSON, HTML,
			// KMZ]. formatCheck passes the first entry separately from the rest.
			supportedFormats = new ArrayList<>(1 + rest.length);
			supportedFormats.add(first);
			if ( ! RUtil.isEmptyArray(rest)) supportedFormats.addAll(Arrays.asList(rest));
			return this;
		}
		
		/**
		 * This value will be used to generate an
		 * error message if error messages are present
		 * after parameters have been gathered and 
		 * checked.
		 */
		public Config paramsErrorMessage(String paramsErrorMessage) {
			this.paramsErrorMessage = paramsErrorMessage;
			return this;
		}
		
		/**
		 * This value will be used to generate an
		 * error message if an exception occurs
		 * during the operation being executed.
		 */
		public Config executionErrorMessage(String executionErrorMessage) {
			this.executionErrorMessage = executionErrorMessage;
			return this;
		}
		
		/**
		 * If this is not specified, then the 
		 * 'Content-Type' response property will be used.
		 * This is relevant only if the 
		 * request format is {@link RFormat#IMAGE}.
		 */
		public Config imageContentType(String imageContentType) {
			this.imageContentType = imageContentType;
			return this;
		}
		
		/**
		 * This value will be the name of the 
		 * kmz file downloaded.
		 * <p>
		 * This is only applicable if the 
		 * request format is {@link RFormat#KMZ}.
		 */
		public Config kmzFileName(String kmzFileName) {
			this.kmzFileName = kmzFileName;
			return this;
		}
		
		/**
		 * Set to false if you do not want
		 * any parameters to be gathered 
		 * from the incoming request (e.g. 
		 * if the operation does not require
		 * any parameters).
		 */
		public Config gatherParams(boolean gatherParams) {
			this.gatherParams = gatherParams;
			return this;
		}
		
		/**
		 * By default, an empty query string is
		 * rejected.  If it is valid to have no 
		 * query string, then set this to true.
		 */
		public Config emptyQueryStringAllowed(boolean emptyQueryStringAllowed) {
			this.emptyQueryStringAllowed = emptyQueryStringAllowed;
			return this;
		}
		
		/**
		 * If set to true, then parameter gathering, 
		 * validation, and response will happen only if
		 * the incoming request's http method is 
		 * POST, else an exception will be thrown.
		 */
		public Config postOnly(boolean postOnly) {
			this.postOnly = postOnly;
			return this;
		}
		
		/**
		 * If an exception occurs, parameter validation
		 * fails, or the operation returns an error 
		 * response, and this property is set, then the 
		 * request will be forwarded to the given view.  
		 * If this is not set, then the success
		 * view will be used in these cases.
		 */
		public Config exceptionView(RView exceptionView) {
			this.exceptionView = exceptionView;
			return this;
		}
		
		/**
		 * Sets a [static] etag value that will be prepended
		 * to the actual etag generated from the operation
		 * response.
		 */
		public void setStaticEtagValue(String staticEtagValue) {
			this.staticEtagValue = staticEtagValue;
		}
	}
	
	
	
	private Config cfg;
	
	
	public OperationTemplate(Config config) {
		// Rejects a null config here so every later cfg access can rely on it.
		ClientUtil.throwNPEIfNull(config);
		this.cfg = config;
	}
	
	
	/**
	 * The order matters. Format is checked before any params are read. The empty query check comes
	 * before the POST check. postGatherParams runs before paramsCheck, so a subclass can adjust
	 * params before they are validated.
	 */
	public final void execute() throws ServletException, IOException {
		formatCheck();
		JSONObject params = null;
		if (cfg.gatherParams) {
			 // A true result means the request has already been handled, so doOperation is never
			 // reached.
			 if (!cfg.emptyQueryStringAllowed && emptyQueryStringCheck()) return;
			 if (cfg.postOnly) cfg.rreq.throwHEIfNotPost();
			 params = gatherParams();
			 postGatherParams(params);
			 paramsCheck(params);
			 // A true result stops here, so doOperation never runs on params that produced error
			 // messages.
			 if (errorMessagesCheck()) return;
		} else {
			// With gathering off, doOperation still receives an empty object, never null.
			params = new JSONObject();
		}
		
		AGSResponse response = null;
		try {
			// Only exceptions from doOperation go to handleException. Anything thrown while
			// writing the response propagates to the caller.
			response = doOperation(params);
		} catch (Exception e) {
			handleException(e);
			return;
		}
		handleResponse(response);
	}
	
	
	protected void paramsCheck(JSONObject params) {
		
	}
	
	
	protected void postGatherParams(JSONObject params) {
		
	}
	
	
	protected abstract AGSResponse doOperation(JSONObject params);
	
	
	protected abstract Map<String, Object> requestAttributes(AGSResponse response);
	
	
	protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException {
		cfg.rreq.forward(cfg.view);
	}
	
	
	protected void handleResponse(AGSResponse response) throws ServletException, IOException {
		// The etag comes from the response, so doOperation always runs first. A match ends
		// handling with nothing written by this class.
		if (etagMatch(response)) return;
		RFormat f = cfg.rreq.getFormat();
		// JSON, AMF, KMZ and IMAGE write the response bytes even for an error response. Only the
		// default branch checks isErrorResponse.
		switch(f) {
		case JSON:
			handleJsonResponse(response);
			break;
		case AMF:
			handleAmfResponse(response);
			break;
		case KMZ:
			handleKmzResponse(response);
			break;
		case IMAGE:
			handleImageResponse(response);
			break;
		default:
			// Error responses never reach requestAttributes. They go to exceptionView, or to view
			// when no exceptionView is set.
			if (response.isErrorResponse()) { //this applies to other formats
				handleHtmlErrorResponse(response);
				break;
			}
			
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
	
	protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
		cfg.rreq.forward(cfg.view);
	}
	
	private void setRequestAttributes(Map<String, Object> attrs) {
		if (attrs == null) return;
		for (String name : attrs.keySet()) {
			cfg.rreq.set(name, attrs.get(name));
		}
	}
	
	private boolean etagMatch(AGSResponse response) throws ServletException, IOException {
		String etag = response.getETag();
		// With staticEtagValue "v2" and response etag "abc", the etag compared is "v2_abc". When
		// it is null, the response etag is used unchanged.
		etag = cfg.staticEtagValue != null ? cfg.staticEtagValue + "_" + etag : etag;
		return cfg.rreq.etagMatch(etag);
	}
	
	private void handleJsonResponse(AGSResponse response) throws ServletException, IOException {
		cfg.rreq.jsonBytesResponse(response.getResponse());
	}
	
	private void handleAmfResponse(AGSResponse response) throws ServletException, IOException {
		ClientAppUtil.writeAmfResponse(cfg.rreq, response.getResponse());
	}
	
	private void handleKmzResponse(AGSResponse response) throws ServletException, IOException {
		ClientAppUtil.writeKmzResponse(cfg.rreq, response.getResponse(), cfg.kmzFileName);
	}
	
	private void handleImageResponse(AGSResponse response) throws ServletException, IOException {
		String contentType = cfg.imageContentType != null ? 
				cfg.imageContentType 
				: 
				response.getResponseProperties().optString("Content-Type", "application/octet-stream");
		// max-age 86400 seconds is one day. An explicit imageContentType wins over the response's
		// Content-Type, which falls back to application/octet-stream.
		cfg.rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap(
				"Content-Type", contentType, 
				"Cache-Control", "max-age=86400"));
	}
	
	private void handleHtmlErrorResponse(AGSResponse response) throws ServletException, IOException {
		cfg.rreq.toErrorMessages(response.toResponseJson());
		cfg.rreq.forward(cfg.exceptionView != null ? cfg.exceptionView : cfg.view);
	}
	
	private void handleException(Exception e) throws ServletException, IOException {
		String msg = cfg.executionErrorMessage != null ? cfg.executionErrorMessage : "Error processing request";
		cfg.rreq.htmlForwardElseThrowHE(msg, cfg.exceptionView != null ? cfg.exceptionView : cfg.view, e);
	}
	
	private boolean emptyQueryStringCheck() throws ServletException, IOException {
		return cfg.rreq.emptyQueryStringHtmlForward(cfg.view);
	}
	
	private boolean errorMessagesCheck() throws ServletException, IOException {
		// The configured message is used when set, otherwise a generic default.
		String msg = cfg.paramsErrorMessage != null ? cfg.paramsErrorMessage : "Unable to process request";
		return cfg.rreq.hasErrorMessages(msg, cfg.exceptionView != null ? cfg.exceptionView : cfg.view);
	}
	
	private JSONObject gatherParams() {
		return cfg.rreq.paramsToJson();
	}
	
	private void formatCheck() {
		// With no formats configured, every request format is accepted.
		if (RUtil.isEmptyCollection(cfg.supportedFormats)) return;
		cfg.rreq.throwInvalidFormatHE(
				cfg.supportedFormats.get(0), 
				cfg.supportedFormats.subList(1, cfg.supportedFormats.size()).toArray(new RFormat[0]));
	}

}
