/*
 * Collects four site settings (a content directory, a logs directory, a config store connection
 * and a directories JSON object) and turns them into a single JSON object. Setters return the same
 * instance so they can be chained. toJSON reads the fields only when it is called, so the values
 * set last are the ones written.
 */
package com.esri.arcgis.turing.admin;

import com.esri.arcgis.carbon.admin.store.ConfigStoreConnection;
import com.esri.arcgis.carbon.common.JSONSerializable;

import org.json.JSONObject;

public class CreateNewSiteDefaults implements JSONSerializable {
  private String contentDir;
  private ConfigStoreConnection configStoreConnection;
  private String logsDir;
  private JSONObject directories;

  public String getContentDir() {
    return contentDir;
  }

  public CreateNewSiteDefaults setContentDir(String contentDir) {
    this.contentDir = contentDir;
    return this;
  }

  public ConfigStoreConnection getConfigStoreConnection() {
    return configStoreConnection;
  }

  public CreateNewSiteDefaults setConfigStoreConnection(ConfigStoreConnection configStore) {
    this.configStoreConnection = configStore;
    return this;
  }

  public String getLogsDir() {
    return logsDir;
  }

  public CreateNewSiteDefaults setLogsDir(String logsDir) {
    this.logsDir = logsDir;
    return this;
  }

  public JSONObject getDirectories() {
    return directories;
  }

  public CreateNewSiteDefaults setDirectories(JSONObject directories) {
    this.directories = directories;
    return this;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    // The connection must be set before this runs, because its toJSON is called directly and a
    // null connection throws NullPointerException here.
    json.put("configStore", getConfigStoreConnection().toJSON());
    json.put("contentDir", getContentDir());
    json.put("directories", getDirectories());
    json.put("logsDir", getLogsDir());
    return json;
  }

  @Override
  public String toString() {
    // Builds a fresh JSON object on every call, so the text always reflects the current field
    // values.
    return toJSON().toString();
  }
}
