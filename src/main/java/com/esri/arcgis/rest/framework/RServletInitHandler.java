package com.esri.arcgis.rest.framework;

import jakarta.servlet.ServletConfig;

// RServletInitHandler handles init of a servlet. It is called from main RServlet init method.
// Can be registered using java service loader via META-INF/services/com.esri.arcgis.rest.framework.RServletInitHandler
public interface RServletInitHandler {    
    /**
     * Called once per servlet init for each handler registered with the service loader.
     */
    public void init(ServletConfig conf);

}
