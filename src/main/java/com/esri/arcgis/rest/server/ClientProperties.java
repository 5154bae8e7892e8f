/*
 * Extends Properties but keeps every entry in an inner Properties object; the overridden load,
 * getProperty, setProperty and store delegate to it, and getProperty and getAsMap trim values on
 * the way out. Inherited Hashtable methods not overridden here, such as get or keySet, read the
 * outer table, which these methods never fill.
 */
package com.esri.arcgis.rest.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ClientProperties extends Properties {

	private static final long serialVersionUID = 1L;
	Properties properties = new Properties();    
		@Override
		public synchronized void load(InputStream inStream) throws IOException {
	    try {
	      properties.load(inStream);
	    } finally {
	        if (inStream != null)
	          inStream.close();
	    }
	  }
	  
	  @Override
	  public String getProperty(String propName) {
		  String propValue =null;
		  if(properties==null)
			  return null;
		  propValue = properties.getProperty(propName);
		  if(propValue!=null)
		  {
			  return propValue.trim();
		  }
		  else
			  return null; 
	  }
	  @Override
	  public String getProperty(String propName, String defaultValue) {
		  String propValue =null;
		  if(properties==null)
			  return defaultValue;
		  propValue = properties.getProperty(propName);
		  if(propValue==null)
		  {
			  return defaultValue;
		  }
		  else
		  {
			  return propValue.trim(); 
		  }
	  }

		/**
		 * Every key and value is cast to String, so a non-String entry in the inner object throws
		 * ClassCastException; a value " a " comes back as "a".
		 */
		public Map<String,String> getAsMap() {
			if (properties == null)
				return null;
			Map<String,String> paramsMap = new HashMap<>();
			Iterator<Object> iter = properties.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				paramsMap.put(key, ((String) this.properties.get(key)).trim());
			}
		
			return paramsMap;
		}		  
		
		@Override
		public synchronized Object setProperty(String key, String value) {
			return properties.setProperty(key, value);
		}
	  

		@Override
		public void store(OutputStream out, String comments) throws IOException {
			properties.store(out, comments);
		}		  
		
		/**
		 * Replaces the inner object by reference; passing null makes getProperty return null or
		 * the default and getAsMap return null.
		 */
		public void setProperties(Properties properties){
			this.properties=properties;
		}	  
}
