/*
 * Describes a notebook runtime: its name, version, id, container image, privilege flags, and its
 * CPU, memory, swap and shared-memory limits, each memory size paired with a unit letter. Most
 * setters return the object so calls can be chained. The three memory-unit setters go through
 * assertMemoryUnit, which rejects any unit outside b, k, m and g. toJSON writes the fields under
 * the public key constants, and fromJSONString reads the same keys back, filling absent optional
 * values from the DEFAULT_ constants.
 */
package com.esri.arcgis.turing.admin.notebooks;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.common.JSONSerializable;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class NotebookRuntime implements JSONSerializable {

  // Constants for default resource properties
  public static final double DEFAULT_MAX_CPU = 1.0;
  /**
   * Each default pairs with a unit constant below: 4.0 with "g" gives a 4 g memory limit, and 64.0
   * with "m" gives a 64 m shared-memory size.
   */
  public static final double DEFAULT_MAX_MEMORY = 4.0;
  public static final double DEFAULT_MAX_SWAP_MEMORY = 0.0;
  public static final double DEFAULT_SHARED_MEMORY = 64.0;
  public static final String DEFAULT_MAX_MEMORY_UNIT = "g";
  public static final String DEFAULT_MAX_SWAP_MEMORY_UNIT = "g";
  public static final String DEFAULT_SHARED_MEMORY_UNIT = "m";

  // Runtime container types currently available
  public static final String CONTAINER_TYPE_DOCKER = "docker";

  /**
   * JSON keys shared by toJSON and fromJSONString; renaming one changes the stored format on both
   * sides.
   */
  public static final String NAME = "name";
  public static final String VERSION = "version";
  public static final String ID = "id";
  public static final String CONTAINER_TYPE = "containerType";
  public static final String IMAGE_ID = "imageId"; // Notebook runtime image Id/Name
  public static final String IMAGE_PULL_STRING = "imagePullString";
  public static final String MAX_CPU = "maxCpu";
  public static final String MAX_MEMORY = "maxMemory";
  public static final String MAX_MEMORY_UNIT = "maxMemoryUnit";
  public static final String MAX_SWAP_MEMORY = "maxSwapMemory";
  public static final String MAX_SWAP_MEMORY_UNIT = "maxSwapMemoryUnit";
  public static final String SHARED_MEMORY = "sharedMemorySize";
  public static final String SHARED_MEMORY_UNIT = "sharedMemorySizeUnit";
  public static final String REQUIRES_ADV_PRIVILEGES = "requiresAdvancedPrivileges";
  public static final String DOCKER_RUNTIME = "dockerRuntime";
  public static final String ESRI_PROVIDED_RUNTIME = "esriProvidedRuntime";

  private String name;
  private String version;
  private String id;
  /**
   * Starts as docker; setContainerType keeps this value when given null or an empty string.
   */
  private String containerType = CONTAINER_TYPE_DOCKER;
  private String imageId; // Docker image Id/Name
  private String imagePullString = null;
  private String dockerRuntime = null;
  private boolean requiresAdvancedPrivileges = false;
  private boolean esriProvidedRuntime = false;

  // Container resource constraints
  private double maxCpu = DEFAULT_MAX_CPU;
  private double maxMemory = DEFAULT_MAX_MEMORY;
  private String maxMemoryUnit = DEFAULT_MAX_MEMORY_UNIT;
  private double swapMemory = DEFAULT_MAX_SWAP_MEMORY;
  /**
   * Field initializers run top to bottom, so this copies maxMemoryUnit's default "g" once at
   * construction; later calls to setMaxMemoryUnit leave the swap unit unchanged.
   */
  private String swapMemoryUnit = maxMemoryUnit;
  private double sharedMemory = DEFAULT_SHARED_MEMORY;
  private String sharedMemoryUnit = DEFAULT_SHARED_MEMORY_UNIT;

  /**
   * The lookup is case-sensitive, so "G" or "mb" fails assertMemoryUnit.
   */
  private static final Set<String> VALID_MEMORY_UNITS = new HashSet<>();
  static {
    VALID_MEMORY_UNITS.add("b");
    VALID_MEMORY_UNITS.add("k");
    VALID_MEMORY_UNITS.add("m");
    VALID_MEMORY_UNITS.add("g");
  }

  public boolean isEsriProvidedRuntime() {
    return esriProvidedRuntime;
  }

  /**
   * Returns void, unlike most setters here, so it cannot sit in a chain; setImagePullString and
   * setRequiresAdvancedPrivileges are the same.
   */
  public void setEsriProvidedRuntime(boolean esriProvidedRuntime) {
    this.esriProvidedRuntime = esriProvidedRuntime;
  }

  public String getName() {
    return name;
  }

  public NotebookRuntime setName(String name) {
    this.name = name;
    return this;
  }

  public String getVersion() {
    return version;
  }

  public NotebookRuntime setVersion(String version) {
    this.version = version;
    return this;
  }

  public String getId() {
    return id;
  }

  public NotebookRuntime setId(String id) {
    this.id = id;
    return this;
  }

  public String getContainerType() {
    return containerType;
  }

  public NotebookRuntime setContainerType(String containerType) {
    // Ignoring empty input lets fromJSONString pass optString's empty result for a missing
    // containerType and still keep docker.
    if (containerType != null && !containerType.isEmpty()) {
      this.containerType = containerType;
    }
    return this;
  }

  public String getImageId() {
    return imageId;
  }

  public NotebookRuntime setImageId(String imageId) {
    this.imageId = imageId;
    return this;
  }

  public String getImagePullString() {
    return imagePullString;
  }

  public void setImagePullString(String imagePullString) {
    this.imagePullString = imagePullString;
  }

  public boolean isRequiresAdvancedPrivileges() {
    return requiresAdvancedPrivileges;
  }

  public void setRequiresAdvancedPrivileges(boolean requiresAdvancedPrivileges) {
    this.requiresAdvancedPrivileges = requiresAdvancedPrivileges;
  }

  public double getMaxCpu() {
    return maxCpu;
  }

  /**
   * Stores the value as given; this and the other numeric limit setters make no range check.
   */
  public NotebookRuntime setMaxCpu(double maxCpu) {
    this.maxCpu = maxCpu;
    return this;
  }

  public double getMaxMemory() {
    return maxMemory;
  }

  public NotebookRuntime setMaxMemory(double maxMemory) {
    this.maxMemory = maxMemory;
    return this;
  }

  public String getMaxMemoryUnit() {
    return maxMemoryUnit;
  }

  public NotebookRuntime setMaxMemoryUnit(String maxMemoryUnit) {
    // A null unit keeps the current unit. A non-null unit must pass assertMemoryUnit first, so an
    // invalid unit throws and the field keeps its old value.
    if (maxMemoryUnit != null) {
      assertMemoryUnit(maxMemoryUnit);
      this.maxMemoryUnit = maxMemoryUnit;
    }
    return this;
  }

  public double getSwapMemory() {
    return swapMemory;
  }

  public NotebookRuntime setSwapMemory(double swapMemory) {
    this.swapMemory = swapMemory;
    return this;
  }

  public String getSwapMemoryUnit() {
    return swapMemoryUnit;
  }

  public NotebookRuntime setSwapMemoryUnit(String swapMemoryUnit) {
    if (swapMemoryUnit != null) {
      assertMemoryUnit(swapMemoryUnit);
      this.swapMemoryUnit = swapMemoryUnit;
    }
    return this;
  }

  public double getSharedMemory() {
    return sharedMemory;
  }

  public NotebookRuntime setSharedMemory(double sharedMemory) {
    this.sharedMemory = sharedMemory;
    return this;
  }

  public String getSharedMemoryUnit() {
    return sharedMemoryUnit;
  }

  public NotebookRuntime setSharedMemoryUnit(String sharedMemoryUnit) {
    if (sharedMemoryUnit != null) {
      assertMemoryUnit(sharedMemoryUnit);
      this.sharedMemoryUnit = sharedMemoryUnit;
    }
    return this;
  }

  public String getDockerRuntime() {
    return dockerRuntime;
  }

  public NotebookRuntime setDockerRuntime(String dockerRuntime) {
    this.dockerRuntime = dockerRuntime;
    return this;
  }

  /**
   * Throws an AdminException carrying HTTP code 400; the unit setters call it before assigning, so
   * a rejected unit is never stored.
   */
  private void assertMemoryUnit(String unit) {
    if (!VALID_MEMORY_UNITS.contains(unit)) {
      throw new AdminException("Invalid memory unit specified. "
              + "Valid units are 'b', 'k', 'm' and 'g'.").setHttpErrorCode(400);
    }
  }

  @Override
  public JSONObject toJSON() {
    // org.json's put removes the key when the value is null, so an unset name, version, id or
    // imageId is left out. putOpt also skips null, and put with a double throws on NaN or infinite
    // values.
    JSONObject json = new JSONObject();
    json.put(NAME, getName());
    json.put(VERSION, getVersion());
    json.put(ID, getId());
    json.put(IMAGE_ID, getImageId());
    json.putOpt(CONTAINER_TYPE, getContainerType());
    json.putOpt(IMAGE_PULL_STRING, getImagePullString());
    json.put(REQUIRES_ADV_PRIVILEGES, isRequiresAdvancedPrivileges());
    json.put(MAX_CPU, getMaxCpu());
    json.put(MAX_MEMORY, getMaxMemory());
    json.putOpt(MAX_MEMORY_UNIT, getMaxMemoryUnit());
    json.put(MAX_SWAP_MEMORY, getSwapMemory());
    json.putOpt(MAX_SWAP_MEMORY_UNIT, getSwapMemoryUnit());
    json.put(SHARED_MEMORY, getSharedMemory());
    json.putOpt(SHARED_MEMORY_UNIT, getSharedMemoryUnit());
    json.putOpt(DOCKER_RUNTIME, getDockerRuntime());
    json.put(ESRI_PROVIDED_RUNTIME, isEsriProvidedRuntime());

    return json;
  }

  public static NotebookRuntime fromJSONString(String data) {
    // Throws JSONException on malformed text or when name, version or imageId is absent, since
    // those use getString; the remaining keys use opt methods with fallbacks.
    JSONObject json = new JSONObject(data);
    NotebookRuntime nbr = new NotebookRuntime();

    nbr.setName(json.getString(NAME));
    nbr.setVersion(json.getString(VERSION));
    // optString returns an empty string, not null, for a missing key, so id, imagePullString and
    // dockerRuntime become "" when absent. toJSON's putOpt then writes them back as empty strings.
    nbr.setId(json.optString(ID));
    nbr.setImageId(json.getString(IMAGE_ID));

    nbr.setContainerType(json.optString(CONTAINER_TYPE));
    nbr.setImagePullString(json.optString(IMAGE_PULL_STRING));

    nbr.setRequiresAdvancedPrivileges(json.optBoolean(REQUIRES_ADV_PRIVILEGES, false));

    nbr.setMaxCpu(json.optDouble(MAX_CPU, DEFAULT_MAX_CPU));
    nbr.setMaxMemory(json.optDouble(MAX_MEMORY, DEFAULT_MAX_MEMORY));
    // An invalid unit in the input aborts the whole parse with the 400 AdminException. A missing
    // unit falls back to its default; for example, no maxSwapMemoryUnit gives "g".
    nbr.setMaxMemoryUnit(json.optString(MAX_MEMORY_UNIT, DEFAULT_MAX_MEMORY_UNIT));
    nbr.setSwapMemory(json.optDouble(MAX_SWAP_MEMORY, DEFAULT_MAX_SWAP_MEMORY));
    nbr.setSwapMemoryUnit(json.optString(MAX_SWAP_MEMORY_UNIT, DEFAULT_MAX_SWAP_MEMORY_UNIT));
    nbr.setSharedMemory(json.optDouble(SHARED_MEMORY, DEFAULT_SHARED_MEMORY));
    nbr.setSharedMemoryUnit(json.optString(SHARED_MEMORY_UNIT, DEFAULT_SHARED_MEMORY_UNIT));
    nbr.setDockerRuntime(json.optString(DOCKER_RUNTIME));
    // With no default given, optBoolean yields false when the key is absent.
    nbr.setEsriProvidedRuntime(json.optBoolean(ESRI_PROVIDED_RUNTIME));

    return nbr;
  }
}
