package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.common.JSONSerializable;

import org.json.JSONObject;

/** 
 * Contains a Container object.
 */
public class ContainerResponse implements JSONSerializable {

  // Container
  private Container containerInfo;

  /** Get the Container information.
   * @return Container object
   */
  public Container getContainerConnectionInfo() {
    return containerInfo;
  }

  /** Set the Container information.
  * @param containerInfo Container object
  */
  public void setContainerConnectionInfo(Container containerInfo) {
    this.containerInfo = containerInfo;
  }

  @Override
  public JSONObject toJSON() {
    // Serializes only the wrapped container, with no envelope around it. It throws
    // NullPointerException if no container was set.
    return containerInfo.toJSON();
  }
}
