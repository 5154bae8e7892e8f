package com.esri.arcgis.turing.admin.system;

import org.json.JSONObject;

/** 
 * Defines information when asking for a new Docker container.
 */
public class ContainerRequest {

  /**
   * These are the keys for the request JSON. This class only parses requests and has no toJSON.
   */
  public static final String CR_USERNAME = "username";
  public static final String CR_CONFIG = "config";
  public static final String CR_CONTIMAGE = "contImage";
  public static final String CR_RAM = "ram";
  public static final String CR_CPU = "cpu";
  public static final String CR_NBRUNTIMEID = "notebookRuntimeId";

  // Username
  private String username;
  // Docker Container Config
  private JSONObject config;
  // Docker Image
  private String contImage;
  // Memory Limit
  private long ram;
  // CPU Limit
  private long cpu;
  // Notebook runtime ID
  private String notebookRuntimeId;

  /**
   * No fields are set here, so strings stay null and RAM and CPU stay 0 until fromJSONString or
   * the setters fill them.
   */
  public ContainerRequest() {
  }

  /** Get the username for the container
   * @return username name
   */
  public String getUsername() {
    return username;
  }

  /** Set the username for the container
   * @param username String the name of the container owner
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /** Get the container image
   * @return container image
   */
  public String getContainerImage() {
    return contImage;
  }

  /** Set the container image
   * @param contImage container image
   */
  public void setContainerImage(String contImage) {
    this.contImage = contImage;
  }

  /** Get amount of RAM for the container
   * @return long amount of RAM 
   */
  public long getRAM() {
    return ram;
  }

  /** Set amount of RAM for the container
   * @param ram long amount of RAM 
   */
  public void setRAM(long ram) {
    this.ram = ram;
  }

  /** Get amount of CPU for the container
   * @return long amount of CPU
   */
  public long getCPU() {
    return cpu;
  }

  /** Set amount of CPU for the container
   * @param cpu long amount of CPU 
   */
  public void setCPU(long cpu) {
    this.cpu = cpu;
  }

  /** Get notebook runtime ID for the container
   * @return notebook runtime ID
   */
  public String getNotebookRuntimeId() {
    return notebookRuntimeId;
  }

  /** Set notebook runtime ID for the container
   * @param notebookRuntimeId notebook runtime ID for the container
   */
  public void setNotebookRuntimeId(String notebookRuntimeId) {
    this.notebookRuntimeId = notebookRuntimeId;
  }

  /** 
   * Convert JSON object to ContainerRequest object
   * @param jsonNotebook String of JSON to convert to ContainerRequest
   */
  public static ContainerRequest fromJSONString(String jsonNotebook) {

    // Malformed text throws JSONException. Absent keys leave the defaults: null strings, and 0 for
    // RAM and CPU rather than the property-based defaults that Container uses.
    JSONObject json = new JSONObject(jsonNotebook);
    ContainerRequest cr = new ContainerRequest();

    if (json.has(CR_USERNAME))
      cr.setUsername(json.getString(CR_USERNAME));
    if (json.has(CR_CONTIMAGE))
      cr.setContainerImage(json.getString(CR_CONTIMAGE));
    // RAM and CPU are read as long, matching the field types, so values beyond the int range are
    // accepted here.
    if (json.has(CR_RAM))
      cr.setRAM(json.getLong(CR_RAM));
    if (json.has(CR_CPU))
      cr.setCPU(json.getLong(CR_CPU));
    // The runtime ID is optional and stays null when the key is missing.
    if (json.has(CR_NBRUNTIMEID))
      cr.setNotebookRuntimeId(json.getString(CR_NBRUNTIMEID));
    return cr;
  }

}
