/*
 * Carries the settings for running a notebook as a task as a mutable bean and converts them to and
 * from JSON with the private ENR_ keys. toJSON uses putOpt, so null fields are left out.
 * fromJSONString uses the opt getters, so missing keys become defaults instead of errors. A round
 * trip therefore does not keep nulls: a null string field that was left out comes back as an empty
 * string.
 */
package com.esri.arcgis.turing.admin.notebooks;

import org.json.JSONObject;

public class ExecuteNotebookRequest
{
  /**
   * The keys are private, so only toJSON and fromJSONString can build or read this JSON format.
   */
  private static final String ENR_USERNAME = "username";
  private static final String ENR_ITEMID = "itemId";
  private static final String ENR_NBRUNTIMEID = "notebookRuntimeId";
  private static final String ENR_NBPARAMETERS = "parameters";
  private static final String ENR_TASKID = "taskId";
  private static final String ENR_RUNID = "runId";
  private static final String ENR_TASK_HOME = "taskHome";
  private static final String ENR_USER_WORKSPACE_TASK_HOME = "workspaceHome";
  private static final String ENR_UPDATE_PORTAL_ITEM = "updatePortalItem";
  private static final String ENR_SAVE_INJECTED_PARAMETERS = "saveInjectedParameters";
  private static final String ENR_ENCRYPTED_TOKEN = "encryptedToken";
  private static final String ENR_ASYNC_JOB_ID = "asyncJobId";
  private static final String ENR_JOB_PRIORITY = "priority";
  private static final String ENR_REFERER = "referer";


  private String username;
  private String itemId;
  private String notebookRuntimeId;
  /**
   * Stays null after parsing when the key is missing or is not a JSON object.
   */
  private JSONObject parameters;
  private String taskId;
  private String runId;
  private String taskHome;
  private String workspaceHome;
  /**
   * Primitive flags default to false and can never be null, so toJSON always writes them.
   */
  private boolean updatePortalItem;
  private boolean saveInjectedParameters;
  private String encryptedToken;
  private String asyncJobId;
  private String priority;
  private String referer;

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public String getItemId()
  {
    return itemId;
  }

  public void setItemId(String itemId)
  {
    this.itemId = itemId;
  }

  public String getNotebookRuntimeId()
  {
    return notebookRuntimeId;
  }

  public void setNotebookRuntimeId(String notebookRuntimeId)
  {
    this.notebookRuntimeId = notebookRuntimeId;
  }

  public String getTaskId()
  {
    return taskId;
  }

  public void setTaskId(String taskId)
  {
    this.taskId = taskId;
  }

  public String getRunId()
  {
    return runId;
  }

  public void setRunId(String runId)
  {
    this.runId = runId;
  }

  public String getTaskHome() {
    return taskHome;
  }

  public void setTaskHome(String taskHome) {
    this.taskHome = taskHome;
  }

  public String getWorkspaceHome() {
    return workspaceHome;
  }

  public void setWorkspaceHome(String workspaceHome) {
    this.workspaceHome = workspaceHome;
  }


  public JSONObject getParameters()
  {
    return parameters;
  }

  public void setParameters(JSONObject parameters)
  {
    this.parameters = parameters;
  }

  public boolean getUpdatePortalItem() {
    return updatePortalItem;
  }

  public void setUpdatePortalItem(boolean updatePortalItem) {
    this.updatePortalItem = updatePortalItem;
  }

  public boolean getSaveInjectedParameters() {
    return saveInjectedParameters;
  }

  public void setSaveInjectedParameters(boolean saveInjectedParameters) {
    this.saveInjectedParameters = saveInjectedParameters;
  }

  public String getEnrEncryptedToken() {
    return encryptedToken;
  }

  public void setEnrEncryptedToken(String encryptedToken) {
    this.encryptedToken = encryptedToken;
  }

  public String getEnrAsyncJobId() {
    return asyncJobId;
  }

  public void setEnrAsyncJobId(String asyncJobId) {
    this.asyncJobId = asyncJobId;
  }

  public String getJobPriority() {
    return priority;
  }

  public void setJobPriority(String priority) {
    this.priority = priority;
  }

  public String getReferer() {
    return referer;
  }

  public void setReferer(String referer) {
    this.referer = referer;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    // putOpt skips a null value. For example, a null runId produces no "runId" key, while an empty
    // string is still written.
    json.putOpt(ENR_USERNAME, username);
    json.putOpt(ENR_ITEMID, itemId);
    json.putOpt(ENR_NBRUNTIMEID, notebookRuntimeId);
    json.putOpt(ENR_RUNID, runId);
    json.putOpt(ENR_TASKID, taskId);
    json.putOpt(ENR_NBPARAMETERS, parameters);
    json.putOpt(ENR_TASK_HOME, taskHome);
    json.putOpt(ENR_USER_WORKSPACE_TASK_HOME, workspaceHome);
    // The boolean is autoboxed and is never null, so "updatePortalItem" is present in every
    // output, even when it is false.
    json.putOpt(ENR_UPDATE_PORTAL_ITEM, updatePortalItem);
    json.putOpt(ENR_SAVE_INJECTED_PARAMETERS, saveInjectedParameters);
    json.putOpt(ENR_ENCRYPTED_TOKEN, encryptedToken);
    json.putOpt(ENR_ASYNC_JOB_ID, asyncJobId);
    json.putOpt(ENR_JOB_PRIORITY, priority);
    json.putOpt(ENR_REFERER, referer);
    return json;
  }

  public static ExecuteNotebookRequest fromJSONString(String jsonENR)
  {
    // Throws JSONException on malformed text; after that, no single missing key can cause a
    // failure.
    JSONObject json = new JSONObject(jsonENR);
    ExecuteNotebookRequest enr = new ExecuteNotebookRequest();

    // optString returns "" for a missing key or a JSON null, and the value's text form otherwise.
    // For example, {"username": 5} gives "5". After parsing, the string getters therefore return
    // "" rather than null.
    enr.setUsername(json.optString(ENR_USERNAME));
    enr.setItemId(json.optString(ENR_ITEMID));
    enr.setNotebookRuntimeId(json.optString(ENR_NBRUNTIMEID));
    enr.setTaskId(json.optString(ENR_TASKID));
    enr.setRunId(json.optString(ENR_RUNID));
    // optJSONObject returns null when the key is absent or holds a non-object, and toJSON then
    // omits "parameters" again.
    enr.setParameters(json.optJSONObject(ENR_NBPARAMETERS));
    enr.setTaskHome(json.optString(ENR_TASK_HOME));
    enr.setWorkspaceHome(json.optString(ENR_USER_WORKSPACE_TASK_HOME));
    // optBoolean gives false for a missing key or a value that is neither a boolean nor
    // "true"/"false", so bad input reads as false.
    enr.setUpdatePortalItem(json.optBoolean(ENR_UPDATE_PORTAL_ITEM));
    enr.setSaveInjectedParameters(json.optBoolean(ENR_SAVE_INJECTED_PARAMETERS));
    enr.setEnrEncryptedToken(json.optString(ENR_ENCRYPTED_TOKEN));
    enr.setEnrAsyncJobId(json.optString(ENR_ASYNC_JOB_ID));
    // Priority is kept as free text and is not checked against any set of values.
    enr.setJobPriority(json.optString(ENR_JOB_PRIORITY));
    enr.setReferer(json.optString(ENR_REFERER));

    return enr;
  }
}
