/*
 * Holds the inputs of a notebook-creation request as a mutable bean and converts them to and from
 * a JSON object keyed by the public CNR_ constants. toJSON writes every field. fromJSONString
 * parses a JSON string and copies only the keys it finds, so an absent key leaves its field null,
 * or false for isAsync.
 */
package com.esri.arcgis.turing.admin.notebooks;

import org.json.JSONObject;

public class CreateNotebookRequest {

  public static final String CNR_USERNAME = "username";

  public static final String CNR_ITEMID = "itemId";

  public static final String CNR_TEMPLATEITEMID = "templateItemId";

  public static final String CNR_CONFIG = "config";

  public static final String CNR_NBRUNTIMEID = "notebookRuntimeId";

  public static final String CNR_TEMPLATENB = "templateNotebook";

  public static final String CNR_ASYNC = "isAsync";

  public static final String CNR_DETERMINED_NBRUNTIMEID = "notebookRuntimeId";

  private String username;
  private String itemId;
  private String templateItemId;
  private JSONObject config;
  private String notebookRuntimeId;
  private String templateNotebook;
  /**
   * Defaults to false, so both a new object and a parsed request with no "isAsync" key serialize
   * it as false. Passing null to setIsAsync drops the key from toJSON output.
   */
  private Boolean isAsync = Boolean.FALSE;
  private String determinedNotebookRuntimeId;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public Boolean getIsAsync() {
    return isAsync;
  }

  public void setIsAsync(Boolean isAsync) {
    this.isAsync = isAsync;
  }

  public String getItemId() {
    return itemId;
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  public String getTemplateItemId() {
    return templateItemId;
  }

  public void setTemplateItemId(String templateItemId) {
    this.templateItemId = templateItemId;
  }

  public String getNotebookRuntimeId() {
    return notebookRuntimeId;
  }

  public void setNotebookRuntimeId(String notebookRuntimeId) {
    this.notebookRuntimeId = notebookRuntimeId;
  }

  public String getDeterminedNotebookRuntimeId() {
    return determinedNotebookRuntimeId;
  }

  public void setDeterminedNotebookRuntimeId(String determinedNotebookRuntimeId) {
    this.determinedNotebookRuntimeId = determinedNotebookRuntimeId;
  }

  public JSONObject getConfig() {
    return config;
  }

  public void setConfig(JSONObject config) { this.config = config; }

  public String getTemplateNotebook() { return templateNotebook; }

  public void setTemplateNotebook(String templateNotebook) { this.templateNotebook = templateNotebook; }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    // With org.json, put with a null value removes the key. A field that was never set is
    // therefore left out of the JSON instead of being written as null.
    json.put(CNR_USERNAME, username);
    json.put(CNR_ITEMID, itemId);
    json.put(CNR_TEMPLATEITEMID, templateItemId);
    // The config object is put into the output as-is, so later changes to it also show up in this
    // JSON.
    json.put(CNR_CONFIG, config);
    json.put(CNR_NBRUNTIMEID, notebookRuntimeId);
    json.put(CNR_TEMPLATENB, templateNotebook);
    json.put(CNR_ASYNC, isAsync);
    json.put(CNR_NBRUNTIMEID, determinedNotebookRuntimeId);
    return json;
  }

  public static CreateNotebookRequest fromJSONString(String jsonNR)  {
    // Throws JSONException if the text is not a well-formed JSON object.
    JSONObject json = new JSONObject(jsonNR);
    CreateNotebookRequest cnr = new CreateNotebookRequest();

    // Each key is copied only when present. getString throws JSONException when the value is not a
    // string, for example the number 5 stored under "username".
    if (json.has(CNR_USERNAME)) {
      cnr.setUsername(json.getString(CNR_USERNAME));
    }

    if (json.has(CNR_ITEMID)) {
      cnr.setItemId(json.getString(CNR_ITEMID));
    }

    if (json.has(CNR_TEMPLATEITEMID)) {
      cnr.setTemplateItemId(json.getString(CNR_TEMPLATEITEMID));
    }

    if (json.has(CNR_CONFIG)) {
      // config must be a JSON object; an array or a string under this key throws.
      cnr.setConfig(json.getJSONObject(CNR_CONFIG));
    }

    if (json.has(CNR_NBRUNTIMEID)) {
      cnr.setNotebookRuntimeId(json.getString(CNR_NBRUNTIMEID));
    }

    if (json.has(CNR_TEMPLATENB)) {
      cnr.setTemplateNotebook(json.getString(CNR_TEMPLATENB));
    }

    if (json.has(CNR_ASYNC)) {
      // getBoolean accepts true/false and the strings "true"/"false" in any case. Any other value
      // throws.
      cnr.setIsAsync(json.getBoolean(CNR_ASYNC));
    }

    if(json.has(CNR_DETERMINED_NBRUNTIMEID)) {
      cnr.setDeterminedNotebookRuntimeId(json.getString(CNR_DETERMINED_NBRUNTIMEID));
    }

    return cnr;
  }
}
