/*
 * Wraps the notebook server connection details returned when a notebook is created. fromJSONString
 * reads them from the "notebookConnectionInfo" key. toJSON returns the server's own JSON without
 * that wrapping key.
 */
package com.esri.arcgis.turing.admin.notebooks;

import com.esri.arcgis.carbon.common.JSONSerializable;

import org.json.JSONObject;

public class CreateNotebookResponse implements JSONSerializable {

  private NotebookServer notebookConnectionInfo;

  public static final String CNR_NBCONNINFO = "notebookConnectionInfo";

  public NotebookServer getNotebookConnectionInfo() {
    return notebookConnectionInfo;
  }

  public void setNotebookConnectionInfo(NotebookServer notebookConnectionInfo) {
    this.notebookConnectionInfo = notebookConnectionInfo;
  }

  @Override
  public JSONObject toJSON() {
    // Throws NullPointerException if the connection info was never set, as after parsing JSON that
    // has no "notebookConnectionInfo" key.
    return notebookConnectionInfo.toJSON();
  }

  public static CreateNotebookResponse fromJSONString(String jsonStr) {
    JSONObject json = new JSONObject(jsonStr);

    CreateNotebookResponse cnr = new CreateNotebookResponse();

    if (json.has(CNR_NBCONNINFO)) {
      // The nested object is turned back into a string because NotebookServer is built from a JSON
      // string.
      cnr.setNotebookConnectionInfo(NotebookServer.fromJSONString(json.getJSONObject(CNR_NBCONNINFO).toString()));
    }

    return cnr;
  }
}
