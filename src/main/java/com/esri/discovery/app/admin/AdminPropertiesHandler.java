/*
 * Reads and updates the REST configuration properties file found on the classpath at
 * DiscoveryContextListener's config path. service sends the update operation to updateProperties
 * and everything else to getProperties. Both accept only JSON and wrap their work in an
 * OperationTemplate whose doOperation returns UTF-8 JSON bytes. The two file helpers are
 * synchronized on the handler instance, so a read never overlaps a write made through the same
 * handler.
 */
package com.esri.discovery.app.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.discovery.app.DiscoveryContextListener;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class AdminPropertiesHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException  {
		// Only the operation named update goes to the write path; all other requests read.
		if(rreq.isOperation("update")) {
			updateProperties(rreq);
			return;
		}
		getProperties(rreq);
	}
	
	private void getProperties(RRequest rreq) throws IOException, ServletException {
		RUtil.logger().finest("In admin getProperties");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"), 
        	"ArcGIS REST Admin");
		OperationTemplate.Config ocfg = new OperationTemplate.Config(rreq, view);
		ocfg.supportedFormats(RFormat.JSON);

        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }
		ocfg.paramsErrorMessage("Unable to get rest properties");
		ocfg.executionErrorMessage("Error in getting rest properties");

		(new OperationTemplate(ocfg) {
			protected AGSResponse doOperation(final JSONObject params) {
				try {
					JSONObject propsJson = getProperties();
					// A null properties object is answered with a success:false JSON body rather
					// than an error.
					if (propsJson != null) {
						return AGSResponse.newInstance(propsJson.toString().getBytes("utf-8"), null);
					} else {
						return AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
					}
				} catch (Exception ex) {
					throw new HttpException("Error in getting rest properties", ex);
				}
			}

			protected Map<String, Object> requestAttributes(final AGSResponse response) {
				return null;
			}
		}).execute();
	}
	
	private void updateProperties(final RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In admin updateProperties");
        RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/admin.jsp"), 
        	"ArcGIS REST Admin");
		OperationTemplate.Config ocfg = new OperationTemplate.Config(rreq, view);
		ocfg.supportedFormats(RFormat.JSON);

        if (rreq.getFormat() != RFormat.JSON) {
            view = AdminUtil.newAdminView(RView.appFilePath("/admin/adminError.jsp"), "ArcGIS REST Admin");
            rreq.forward(view);
            return;
        }
		ocfg.paramsErrorMessage("Unable to update rest properties");
		ocfg.executionErrorMessage("Error in updating rest properties");
		// Updates are limited to POST through the template config.
		ocfg.postOnly(true);

		(new OperationTemplate(ocfg) {
            protected AGSResponse doOperation(final JSONObject params) {
	            try {
					String properties = params.optString("properties");
					// An empty properties value is not treated as an error: it answers
					// success:false without touching the file. A missing key is caught earlier by
					// paramsCheck.
					if(RUtil.isEmptyString(properties)) {
						return AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
					}
					// The value must parse as JSON object text such as {"a":"1"}, and its keys
					// become property names. A parse failure ends in the HttpException below.
					JSONObject propsJson = new JSONObject(properties);
					if(updatePropertiesFile(propsJson)) 
						return AGSResponse.newInstance(RUtil.successJson(true).toString().getBytes("utf-8"), null);
					else 
						return AGSResponse.newInstance(RUtil.successJson(false).toString().getBytes("utf-8"), null);
	            } catch (Exception ex) {
	                throw new HttpException("Error in updating rest properties", ex);
	            }
            }
            
            protected void paramsCheck(final JSONObject params) {
                if (!params.has("properties")) {
                    rreq.addErrorMessage("'properties' param required.");
                }
            }

            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return null;
            }
        }).execute();
	}

	/**
	 * Loads the file through the context class loader and converts the Properties to a JSONObject.
	 * Any failure, including a missing resource, is logged and rethrown as an Error.
	 */
	private synchronized JSONObject getProperties() {
		String configFilePath = DiscoveryContextListener.getConfigFilePath();
		java.io.InputStream ins = null;
		java.util.Properties config = new java.util.Properties();
		try {
			ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath);
			config.load (ins);
		    ins.close(); ins = null;
			return new JSONObject(config);
		} catch (Exception ex) {
			RUtil.logger().warning("Error reading config file: " + configFilePath + " " + ex.getMessage());
			throw new Error("Error reading config file", ex);
		} finally {
			if(ins != null) {
				try { ins.close(); } catch(IOException ignore) { };
			}
		    ins = null;
		}
	}
	
	/**
	 * Merges the given keys over the current file contents and rewrites the file. Named keys are
	 * replaced, and existing keys that are not named are kept. Null or empty input returns false
	 * without reading anything.
	 */
	private synchronized boolean updatePropertiesFile(final JSONObject properties) {
		if(properties == null)
			return false;
		
		java.util.Map<String, String> keyValues =  com.esri.arcgis.discovery.util.JSONUtil.toMap(properties);
		if(keyValues == null || keyValues.size() == 0)
			return false;
		
		String configFilePath = DiscoveryContextListener.getConfigFilePath();
		java.io.OutputStream out = null;
		java.io.InputStream ins = null;
		java.util.Properties config = new java.util.Properties();
		try {
			// The current contents are loaded first so that the store below writes back the full
			// set, not only the changed keys.
			ins = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFilePath);
			config.load (ins);
		    ins.close(); ins = null;
		    
			if (keyValues != null) {
				for (java.util.Map.Entry<String, String> pairs : keyValues.entrySet()) {
		    		config.setProperty(pairs.getKey(), pairs.getValue());
				}
			}
			
			if (!RUtil.isEmptyString(configFilePath)) {
				// The classpath resource is resolved to a file URL path so that FileOutputStream
				// can write it. Encoded spaces and # signs are decoded, so
				// .../my%20conf/rest.properties becomes .../my conf/rest.properties.
				java.net.URL propFileURL = Thread.currentThread().getContextClassLoader().getResource(configFilePath);
				if(propFileURL != null) {
					configFilePath = propFileURL.getPath(); // get physical path
			        if (configFilePath.indexOf("%20") > 0) {
			          configFilePath = configFilePath.replace("%20", " ");
			        }			        
			        if (configFilePath.indexOf("%23") > 0) {
			          configFilePath = configFilePath.replace("%23", "#");
			        }
				}
			}
			out = new java.io.FileOutputStream(configFilePath);
			// store rewrites the whole file with this header as a comment line. Comments in the
			// existing file are not carried over, because Properties.load drops them.
			config.store(out, "Rest Config Properties");
			return true;
		} catch (Exception ex) {
			RUtil.logger().warning("Error loading config file: " + configFilePath + " " + ex.getMessage());
			throw new Error("Error loading config file", ex);
		} finally {
			if(out != null) {
				try { out.close(); } catch(IOException ignore) { };
			}
			if(ins != null) {
				try { ins.close(); } catch(IOException ignore) { };
			}
			out = null;
		    ins = null;
		}
	}
}
