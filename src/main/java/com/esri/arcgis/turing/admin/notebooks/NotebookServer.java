/*
 * Records one notebook session: its id, the container it runs in, its URL, user, portal item id,
 * its last-activity date kept as a plain string, and a machine name. toJSON and fromJSONString
 * share the NB_ key constants. The machine name has no key, so it is lost on a round trip and must
 * be set again by the caller.
 */
package com.esri.arcgis.turing.admin.notebooks;

import com.esri.arcgis.carbon.common.JSONSerializable;

import java.util.UUID;

import org.json.JSONObject;

public class NotebookServer implements JSONSerializable {
  public static final String NB_ID = "id";
  public static final String NB_CONTAINERID = "containerId";
  public static final String NB_NOTEBOOK_URL = "notebookUrl";
  public static final String NB_USER = "username";
  public static final String NB_PORTAL_ITEM_ID = "itemId";
  public static final String NB_DATE_LAST_ACTIVITY = "dateLastActivity";

  private String mMachineName;
  private String mNotebookUrl = null;
  private String mId;
  private String mUser = null;
  private String mContainerId = null;
  private String mItemId = null;
  private String mDateLastActivity = null;

  public NotebookServer() {
    // Each new instance gets a random id: a UUID's 36-character text minus its four dashes, which
    // leaves 32 hex digits. fromJSONString keeps this random id when the input has no id key.
    mId = UUID.randomUUID().toString().replace("-", "");
  }

  public void setMachineName(String machineName) {
    mMachineName = machineName;
  }

  public String getMachineName() {
    return mMachineName;
  }

  public String getId() {
    return mId;
  }

  public void setId(String id) {
    mId = id;
  }

  public String getNotebookUrl() {
    return mNotebookUrl;
  }

  public void setNotebookUrl(String url) {
    mNotebookUrl = url;
  }

  public String getUser() {
    return mUser;
  }

  public void setUser(String user) {
    mUser = user;
  }

  public String getContainerId() {
    return mContainerId;
  }

  public void setContainerId(String contid) {
    mContainerId = contid;
  }

  public String getPortalItemId() {
    return mItemId;
  }

  public void setPortalItemId(String itemId) {
    mItemId = itemId;
  }

  public String getDateLastActivity() {
    return mDateLastActivity;
  }

  public void setDateLastActivity(String dateLastActivity) {
    mDateLastActivity = dateLastActivity;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    // put with a null value drops the key in org.json, so unset fields are omitted rather than
    // written as null.
    json.put(NB_ID, mId);
    json.put(NB_CONTAINERID, mContainerId);
    json.put(NB_NOTEBOOK_URL, mNotebookUrl);
    json.put(NB_USER, mUser);
    json.put(NB_PORTAL_ITEM_ID, mItemId);
    json.put(NB_DATE_LAST_ACTIVITY, mDateLastActivity);

    return json;
  }

  /**
   * Deserializes a NotebookServer from its JSON string representation.
   *
   * @param jsonNotebook the JSON string representation of NotebookServer
   * @return a NotebookServer object
   */
  public static NotebookServer fromJSONString(String jsonNotebook) {
    JSONObject json = new JSONObject(jsonNotebook);
    NotebookServer nb = new NotebookServer();
    // Each key is copied only when present, read with getString; otherwise the constructor's value
    // stays, which is null or the random id.
    if (json.has(NB_NOTEBOOK_URL)) {
      nb.setNotebookUrl(json.getString(NB_NOTEBOOK_URL));
    }
    if (json.has(NB_ID)) {
      nb.setId(json.getString(NB_ID));
    }
    if (json.has(NB_CONTAINERID)) {
      nb.setContainerId(json.getString(NB_CONTAINERID));
    }
    if (json.has(NB_USER)) {
      nb.setUser(json.getString(NB_USER));
    }
    if (json.has(NB_PORTAL_ITEM_ID)) {
      nb.setPortalItemId(json.getString(NB_PORTAL_ITEM_ID));
    }
    if (json.has(NB_DATE_LAST_ACTIVITY)) {
      nb.setDateLastActivity(json.getString(NB_DATE_LAST_ACTIVITY));
    }

    return nb;
  }
}
