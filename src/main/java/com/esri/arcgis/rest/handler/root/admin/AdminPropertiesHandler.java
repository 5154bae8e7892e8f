/*
 * Reads and rewrites the REST configuration properties file named by
 * DiscoveryContextListener.getConfigFilePath. service sends the "update" operation to
 * updateProperties and every other request to getProperties; both forward non-JSON requests to an
 * error page. Reading loads the file through the context class loader and returns it as JSON.
 * Updating is POST-only: it merges the posted key/values into the loaded properties and writes the
 * full set back to the file's location on disk. Both private helpers are synchronized on the
 * handler instance, so a read and a write on one instance cannot interleave.
 */
package com.esri.arcgis.rest.handler.root.admin;

import com.esri.arcgis.rest.framework.DiscoveryContextListener;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.JSONUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.server.AGSResponse;

import jakarta.servlet.ServletException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class AdminPropertiesHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {

		if (rreq.isOperation("update")) 
		{
			updateProperties(rreq);
			return;
		}
		getProperties(rreq);
	}

	private void getProperties(RRequest rreq) throws IOException,
			ServletException {
		RUtil.logger().finest("In admin getProperties");
		RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"),"ArcGIS REST Admin");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.JSON);
		// JSON is the only supported format, so any other format is forwarded to adminError.jsp
		// before the template runs.
		if (rreq.getFormat() != RFormat.JSON)
		{
			view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
			rreq.forward(view);
			return;
		}
		
		cfg.paramsErrorMessage("Unable to get rest properties");
		cfg.executionErrorMessage("Error in getting rest properties");
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try 
				{
					JSONObject propsJson = getProperties();
					if(propsJson != null)
					{
						// The JSON text is sent as UTF-8 bytes.
						return AGSResponse.newInstance(propsJson.toString().getBytes("utf-8"), null);
					}
					else
					{
						return AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
					}
				
				} catch (Exception e) 
				{
					// Only Exceptions are wrapped here; the java.lang.Error thrown by the helpers
					// is not an Exception and passes through unchanged.
					throw new HttpException("Error in getting rest properties" , e);
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return null;
				}
		}.execute();
	}
	
	private void updateProperties(RRequest rreq) throws IOException,
	ServletException 
	{
		RUtil.logger().finest("In admin updateProperties");
		RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"),"ArcGIS REST Admin");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.JSON);
		if (rreq.getFormat() != RFormat.JSON)
		{
			view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
			rreq.forward(view);
			return;
		}
		
		cfg.paramsErrorMessage("Unable to update rest properties");
		cfg.executionErrorMessage("Error in updating rest properties");
		// Makes the update POST-only, unlike the read path.
		cfg.postOnly(true);
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try 
				{
					// A missing or empty value answers success:false and leaves the file alone;
					// any other value must parse as a JSON object, and a parse failure ends in the
					// HttpException below.
					String properties = params.optString("properties");
					if(RUtil.isEmptyString(properties))
					{
						return AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
					}
					
					JSONObject propsJson = new JSONObject(properties);
					if(updatePropertiesFile(propsJson))
					{
						return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
					}
					else
					{
						return AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
					}
				
				} catch (Exception e) 
				{
					throw new HttpException("Error in updating rest properties" , e);
				}
			}
			
			@Override
			protected void paramsCheck(JSONObject params)
			{
				if (!params.has("properties"))
					rreq.addErrorMessage("'properties' param required.");
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return null;
				}
		}.execute();
	}
	
	/**
	 * Loads the file from the class path; if the resource is absent, getResourceAsStream returns
	 * null and load throws, which surfaces as an Error.
	 */
	private synchronized JSONObject getProperties()
	{
		String configFilePath = DiscoveryContextListener.getConfigFilePath();
		
		InputStream ins = null;
		Properties config = new Properties();
		
		try
		{
			ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath);
			config.load(ins);
			ins.close();
			ins = null;
			
			// Properties is a Map, so each property becomes one JSON field with a string value.
			return new JSONObject(config);
		} 
		catch(Exception e)
		{
			RUtil.logger().warning("Error reading config file: " + configFilePath + " " +e.getMessage());
			throw new Error("Error reading config file",e);
		}
		finally
		{
			if (ins!=null) 
			{
				try {
					ins.close();
				} catch (IOException e) { }
			}
			ins = null;
		}
		
	}
	
	/**
	 * Returns false for null or empty input without touching the file. Otherwise it loads the
	 * current file, overlays each pair and stores the merged set: existing keys are overwritten
	 * and others kept. For example, a file with a=1,b=2 and input {"b":"3","c":"4"} gives
	 * a=1,b=3,c=4.
	 */
	private synchronized boolean updatePropertiesFile(JSONObject properties)
	{
		if (properties == null)
			return false;
		
		Map<String,String> keyValues = JSONUtil.toMap(properties);
  	  	if (keyValues == null || keyValues.size() == 0)
     		return false;
  	  	
  	  	String configFilePath = DiscoveryContextListener.getConfigFilePath();
  	  	
  	  	OutputStream out = null;
  	  	InputStream ins = null;
  	  	Properties config = new Properties();
  	  	
  	  	try
  	  	{
  	  		ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath);
  	  		config.load(ins);
  	  		ins.close();
  	  		ins = null;
  	  		
  	  		if (keyValues != null ) 
  	  		{
  	  			for (Map.Entry<String, String> pairs:  keyValues.entrySet())
  	  			{
  	  				config.setProperty(pairs.getKey(), pairs.getValue());
  	  			}    
  	  		}
  	  		
  	  		// Turns the class-path name into a file path from the resource URL, decoding only %20
  	  		// and %23 to a space and '#'; when no URL is found, the configured name itself is
  	  		// opened for writing.
  	  		if(RUtil.isEmptyString(configFilePath) == false)
  	  		{
  	  			String filePath = null;
  	  			URL propFileURL = Thread.currentThread().getContextClassLoader().getResource(configFilePath);
  	  			if(propFileURL != null)
  	  			{
  	  				filePath = propFileURL.getPath();
  	  				if(filePath != null)
  	  				{
  	  					configFilePath = filePath;
  	  					if(configFilePath.indexOf("%20") > 0)
  	  					{
  	  						configFilePath = configFilePath.replace("%20", " ");
  	  					}
  	  					if(configFilePath.indexOf("%23") > 0)
  	  					{
  	  						configFilePath = configFilePath.replace("%23", "#");
  	  					}
  	  				}	
	  	  				
  	  			}
  	  			
  	  		}
  	  		
  	  		// FileOutputStream truncates the file, and store writes a comment header and then
  	  		// every property, so the old comments and key order are not kept.
  	  		out = new FileOutputStream(configFilePath);
      		config.store(out,"Rest Config Properties");  	  		
      		
      		return true;
  	  		
  	  	} catch(Exception e)
  	  	{
  	  		RUtil.logger().warning("Error loading config file: " + configFilePath + " " +e.getMessage());
			throw new Error("Error loading config file",e);  	  		
  	  	} 
  	  	finally
  	  	{
  	  		// Closes both streams whatever happened above, ignoring close failures.
  	  		if (out!=null) 
  	  		{
  	  			try {
  	  				out.close();
  	  			} catch (IOException e) { }
  	  		}
  	  		if (ins!=null) 
  	  		{
  	  			try {
  	  				ins.close();
  	  			} catch (IOException e) { }
  	  		}
  	  		out = null;
  	  		ins = null;
  	  	}
	}
}
