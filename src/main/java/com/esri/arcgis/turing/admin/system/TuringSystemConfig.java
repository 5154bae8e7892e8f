/*
 * Adds container, Docker connection and threshold settings to the base system properties config.
 * Each setting is stored under the string key held by its constant and is read or written through
 * paired getters and setters. toJSON layers these values onto the base JSON, and copy builds a new
 * instance by reparsing that JSON.
 */
package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.admin.system.SystemPropertiesConfig;

import org.json.JSONObject;

public class TuringSystemConfig
  extends SystemPropertiesConfig
{
  public static final String CONTAINERS_START_PORT = "containersStartPort";
  public static final String CONTAINERS_STOP_PORT = "containersStopPort";
  public static final String DOCKER_CONNECTION_PORT = "dockerConnectionPort";
  public static final String DOCKER_CONNECTION_HOST = "dockerConnectionHost";
  public static final String MAX_CONTAINERS_PER_NODE = "maxContainersPerNode";
  public static final String IDLE_NOTEBOOK_THRESHOLD = "idleNotebookThreshold";
  public static final String CONTAINER_CREATED_THRESHOLD = "containerCreatedThreshold";
  public static final String WEB_SOCKET_SIZE_MB = "webSocketSize";
  /**
   * These four keys have constants but no accessors here, and this toJSON does not add them, so
   * they reach the JSON only through super.toJSON.
   */
  public static final String MAX_EXECUTE_CONTAINERS_NODE = "maxExecuteNotebookContainersPerNode";
  public static final String MAX_EXECUTE_NOTEBOOK_MINUTES = "maxExecuteNotebookTimeMinutes";
  public static final String CSP_DOMAIN = "cspDomain";
  public static final String JSAPI_CDN = "jsapiCDN";
  
  public TuringSystemConfig() {}
  
  /**
   * Parses the given JSON string as the properties; copy and the system manager build instances
   * this way.
   */
  public TuringSystemConfig(String jsonStr)
  {
    super(jsonStr);
  }
  
  @Override
  public JSONObject toJSON()
  {
    JSONObject json = super.toJSON();
    // putOpt skips only null values, and the seven numeric getters return autoboxed primitives, so
    // each of them always produces an entry; only a null host from getDockerConnectionHost would
    // be left out.
    json.putOpt("containersStartPort", getContainerStartPort());
    json.putOpt("containersStopPort", getContainerStopPort());
    json.putOpt("dockerConnectionPort", getDockerConnectionPort());
    json.putOpt("dockerConnectionHost", getDockerConnectionHost());
    json.putOpt("maxContainersPerNode", getMaxContainersPerNode());
    json.putOpt("idleNotebookThreshold", getIdleNotebookThreshold());
    json.putOpt("containerCreatedThreshold", getContainerCreatedThreshold());
    json.putOpt("webSocketSize", getWebSocketSize());
    
    return json;
  }
  
  public TuringSystemConfig copy()
  {
    // The copy is rebuilt from the serialized JSON, so it holds exactly what toJSON emits,
    // including whatever the getters report for keys that were never set.
    return new TuringSystemConfig(toJSON().toString());
  }
  
  public int getContainerStartPort()
  {
    return optInt("containersStartPort");
  }
  
  public void setContainerStartPort(int containerStartPort)
  {
    put("containersStartPort", containerStartPort);
  }
  
  public int getContainerStopPort()
  {
    return optInt("containersStopPort");
  }
  
  public void setContainerStopPort(int containerStopPort)
  {
    put("containersStopPort", containerStopPort);
  }
  
  public int getDockerConnectionPort()
  {
    return optInt("dockerConnectionPort");
  }
  
  public void setDockerConnectionPort(int dockerConnectionPort)
  {
    put("dockerConnectionPort", dockerConnectionPort);
  }
  
  public String getDockerConnectionHost()
  {
    return optString("dockerConnectionHost");
  }
  
  public void setDockerConnectionHost(String dockerConnectionHost)
  {
    put("dockerConnectionHost", dockerConnectionHost);
  }
  
  public int getMaxContainersPerNode()
  {
    return optInt("maxContainersPerNode");
  }
  
  public void setMaxContainersPerNode(int maxContainersPerNode)
  {
    put("maxContainersPerNode", maxContainersPerNode);
  }
  
  /**
   * The threshold getters return long while their setters accept int, so values set through these
   * setters stay within int range even though reads widen them.
   */
  public long getIdleNotebookThreshold()
  {
    return optLong("idleNotebookThreshold");
  }
  
  public void setIdleNotebookThreshold(int idleNotebookThreshold)
  {
    put("idleNotebookThreshold", idleNotebookThreshold);
  }
  
  public long getContainerCreatedThreshold()
  {
    return optLong("containerCreatedThreshold");
  }
  
  public void setContainerCreatedThreshold(int containerCreatedThreshold)
  {
    put("containerCreatedThreshold", containerCreatedThreshold);
  }
  
  public int getWebSocketSize()
  {
    return optInt("webSocketSize");
  }
  
  public void setWebSocketSize(int webSocketSize)
  {
    put("webSocketSize", webSocketSize);
  }
}
