package com.esri.arcgis.rest.framework;

import jakarta.servlet.ServletException;

import java.io.IOException;

// RHandler handles a REST request.
public interface RHandler {
    /**
     * Services one parsed REST request after the pre-handlers have run.
     */
    public void service(RRequest request) throws IOException, ServletException;
}
