package com.esri.arcgis.webgis.component.service;

import org.json.JSONObject;

/**
 * Backup and restore of one component through its admin API.
 */
public interface ComponentDRService {
    JSONObject exportSite() throws Exception;

    JSONObject importSite() throws Exception;
}
