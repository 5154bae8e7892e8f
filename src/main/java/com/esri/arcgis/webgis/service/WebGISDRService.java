package com.esri.arcgis.webgis.service;

import com.esri.arcgis.webgis.WebGISConfig;

import org.json.JSONObject;

/**
 * What a disaster-recovery session offers: read the configuration, export, import.
 */
public interface WebGISDRService {
    WebGISConfig getWebGISConfig() throws Exception;

    JSONObject exportWebGIS() throws Exception;

    JSONObject importWebGIS() throws Exception;
}
