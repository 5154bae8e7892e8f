/*
 * Serves a GeoEnrichment REST request by handing it to a provider handler class that is loaded by
 * reflection, then rendering what that handler returns. handleRequest builds environment
 * properties (portal user info when the lookup works), reads path tokens and parameters, rewrites
 * the request URI, and passes them all to the provider's execute method. handleResponse takes the
 * control keys out of the returned JSON object and then writes raw bytes, forwards to a JSP, or
 * writes serialized JSON. service calls the two methods in that order, and handleResponse changes
 * the response object as it reads it.
 */
package com.esri.arcgis.rest.handler.geoenrichment;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoEnrichmentServiceHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		JSONObject responseProps = handleRequest(rreq);
		handleResponse(rreq,responseProps);
	}
	
	/**
	 * A missing breadcrumb array yields no breadcrumbs. Each entry must have string url and name
	 * members, or getString throws.
	 */
	private void addBreadcrumbs(RRequest rreq, JSONObject responseProps){
		JSONArray resourceBreadcrumbs = responseProps.optJSONArray("resourceBreadcrumbs");
		responseProps.remove("resourceBreadcrumbs");
		resourceBreadcrumbs = (resourceBreadcrumbs!=null)? resourceBreadcrumbs:new JSONArray();
		for(int i=0;i<resourceBreadcrumbs.length();i++){
			JSONObject breadcrumb = resourceBreadcrumbs.getJSONObject(i);
			rreq.addResourceBreadcrumb(breadcrumb.getString("url"), breadcrumb.getString("name"));
		}
		
		JSONArray operationBreadcrumbs = responseProps.optJSONArray("operationBreadcrumbs");
		responseProps.remove("operationBreadcrumbs");
		operationBreadcrumbs = (operationBreadcrumbs!=null)? operationBreadcrumbs:new JSONArray();
		for(int i=0;i<operationBreadcrumbs.length();i++){
			JSONObject breadcrumb = operationBreadcrumbs.getJSONObject(i);
			rreq.addOperationBreadcrumb(breadcrumb.getString("url"), breadcrumb.getString("name"));
		}
	}
	
	/**
	 * Returns null when the key is absent. When the key holds a JSON null it returns
	 * JSONObject.NULL, not null, and removes the key.
	 */
	private Object getAndRemoveProperty(JSONObject responseProps, String key){
		if(!responseProps.has(key)){
			return null;
		}
		Object value = responseProps.get(key);
		responseProps.remove(key);
		return value;
	}
	
	/**
	 * Security and admin failures are only logged, so the provider still runs. If the failure
	 * comes early, envProperties stays empty, requestContextUrl stays "" and userInfo is not set.
	 */
	public JSONObject handleRequest(RRequest rreq) {
		JSONObject envProperties = new JSONObject();
		String requestContextUrl = "";
		try {
			AGSInput agsInput = ClientAppUtil.createAGSInput(rreq);
			requestContextUrl = agsInput.getRequestContextUrl();
			envProperties = new JSONObject(agsInput.getEnvProperties());

			// Look up the user info from the portal using the request's token and referer
			SecurityConfig sc = SiteManager.getInstance().getSecurityManager().getSecurityConfig();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(sc);
			JSONObject userInfo = RUtil.convertArcgisJSONToOrgJSON(portal.getUserInfo(envProperties.optString("token"), envProperties.optString("referer")));
			envProperties.put("userInfo", userInfo);

		} catch (AdminException | AGSSecurityException e) {
			RUtil.logger().warning(e.getMessage());
		}
		
		String folderName = rreq.getNamedToken("folderName");
		String serviceName = rreq.getNamedToken("serviceName");
		
		String requestURI = prepareRequestURI(rreq,requestContextUrl);

		JSONObject params = rreq.paramsToJson();
		
		// Set the langCode parameter if it isn't already set
		if( !params.has("langCode") ){
			// Falls back to the client's locale as a BCP 47 tag, for example "en-US".
			params.put("langCode",  rreq.getRequest().getLocale().toLanguageTag() );
		}
		
		// f defaults to html and is written back, so the provider always sees an explicit format.
		String format = rreq.param("f", "html");
		params.put("f", format);
		envProperties.put("ismultipart", rreq.isMultipartRequest());

		try{
			// Instantiate the REST handler of the configured GeoEnrichment provider
			// and let it service the given GeoEnrichment REST API request.
			TypeManager typeMgr = TypeManager.getTypeManager();
			// The configured class needs a public no-argument constructor and a public
			// execute(String, String, String, JSONObject, JSONObject) that returns a JSONObject.
			String className = typeMgr.getProviderInfo("GeoEnrichmentProvider").getRestHandlerClassName();
			Class handlerClass = Class.forName(className);
			Object restHandler = handlerClass.newInstance();
			Method executeMethod = handlerClass.getMethod("execute", String.class,String.class,String.class,JSONObject.class,JSONObject.class );
			return (JSONObject)executeMethod.invoke(restHandler, folderName, serviceName, requestURI, params, envProperties);
		}
		catch(InvocationTargetException e){
			// Unwraps the reflection wrapper, so the RuntimeException's cause is the provider's
			// own exception.
			throw new RuntimeException(e.getTargetException());
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	private String prepareRequestURI(RRequest rreq, String requestContextUrl){
		String requestURI = rreq.getRequest().getRequestURI();
		try{ 
			requestURI = URLDecoder.decode(requestURI, StandardCharsets.UTF_8.name());
		}catch (UnsupportedEncodingException e){}
		
		if( requestURI.endsWith("/") ){
			requestURI = requestURI.substring(0, requestURI.length()-1);
		}
		
		if( requestURI.startsWith("/") ){
			requestURI = requestURI.substring(1);
		}

		String[] tokens = requestURI.split("/",2);
		
		if( tokens.length == 2 ){
			// Replace the first component of the request uri with the last
			// path segment of the request context url
			int lastSlash = requestContextUrl.lastIndexOf("/");
			// Replacement happens only when the context URL has a non-empty last segment. An empty
			// URL or one ending in "/" leaves the URI unchanged.
			if( lastSlash!=-1 && (lastSlash+1)<requestContextUrl.length() ){
				tokens[0] = requestContextUrl.substring( lastSlash + 1 );
				requestURI = tokens[0] + "/" + tokens[1];
			}
		}
		
		if( !requestURI.startsWith("/") ){
			requestURI = "/" + requestURI;
		}
		
		return requestURI;
	}
	
	public void handleResponse(RRequest rreq, JSONObject responseProps){
		
		String title = (String)getAndRemoveProperty(responseProps,"title");
		String jspUrl = (String)getAndRemoveProperty(responseProps,"jspUrl");
		// A relative JSP path is resolved under the geoenrichment client folder, so "root/x.jsp"
		// becomes "/www/client/geoenrichment/root/x.jsp".
		if( !jspUrl.startsWith("/") ){
			jspUrl = "/www/client/geoenrichment/" + jspUrl;
		}
		
		String format = rreq.param("f", "html");
		Object results = getAndRemoveProperty(responseProps,"results");
		
		try{
			JSONObject headers = (JSONObject)getAndRemoveProperty(responseProps,"responseHeaders");
			headers = (headers!=null)? headers : new JSONObject();
			// A Cache-Control header from the provider wins. Next comes the request attribute, and
			// last a no-caching default.
			if( !headers.has("Cache-Control") ){
				String cacheControl = (String)rreq.get("Cache-Control");
				headers.put("Cache-Control", (cacheControl!=null)? cacheControl : "max-age=0,must-revalidate");
			}
			rreq.setResponseHeaders(RUtil.convertJSONtoMap( headers ));
			addBreadcrumbs(rreq, responseProps);
		
			// Byte-array results skip the f handling and are written as-is with the same headers.
			if( results instanceof byte[] ){
				rreq.writeByteArrayResponse((byte[])results, RUtil.convertJSONtoMap( headers ));
				return;
			}
			
			String serializedResult = "{}";
			boolean isEmptyResult = true;
			
			// JSONObject.NULL is checked because getAndRemoveProperty returns it for a JSON null.
			// Both cases count as empty and serialize as "{}".
			if( results!=null && results!=JSONObject.NULL ){
				isEmptyResult = false;
				ObjectMapper mapper = new ObjectMapper();
				serializedResult = mapper.writeValueAsString(results);
			}

			switch (format) {
			case "html" :
				// The serialized result must be a JSON object text, or the org.json constructor
				// throws.
				JSONObject jsonResults = new JSONObject(serializedResult);
				rreq.set("response", jsonResults);
				RView view = RView.newInstance(jspUrl, title);
				rreq.forward(view);
				break;
			case "json" :
			case "pjson" :
			default: 
				String callback = RUtil.getParamIgnoreCase(RRequest.CALLBACK, rreq.getRequest());
				
				// Other formats use a JSP only when the result is empty or jspUrl contains "json".
				// A callback parameter switches the template to callback.jsp, which gets the
				// callback name in the response object.
				if( isEmptyResult || jspUrl.contains("json") ){
					if( callback!=null ){
						jsonResults = new JSONObject(serializedResult);
						jsonResults.put("callback", callback);
						rreq.set("response", jsonResults);
						view = RView.newInstance(jspUrl, title);
						view.setTemplateJsp("/www/client/geoenrichment/root/callback.jsp");
						rreq.forward(view);
					}else{
						jsonResults = new JSONObject(serializedResult);
						rreq.set("response", jsonResults);
						view = RView.newInstance(jspUrl, title);
						view.setTemplateJsp(jspUrl);
						rreq.forward(view);
					}
				}else{
					// Any other result is written directly as UTF-8 JSON bytes.
					rreq.jsonBytesResponse(serializedResult.getBytes("utf-8"));
				}
				break;
			}
		}catch(IOException|ServletException e){
			throw new RuntimeException(e);
		}
	}
}
