package com.esri.arcgis.rest.framework;

import jakarta.servlet.ServletException;

import java.io.IOException;

// RPreHandler does pre-handling (before servicing the request).
public interface RPreHandler {    
    /**
     * Runs before the handler and may complete the request itself.
     */
    public void preHandle(RRequest request) throws IOException, ServletException;

}
