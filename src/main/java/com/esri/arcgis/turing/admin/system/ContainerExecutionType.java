/*
 * Maps each container launch kind to a fixed string, which both getContainerType and toString
 * return.
 */
package com.esri.arcgis.turing.admin.system;

public enum ContainerExecutionType {
    OPEN_NOTEBOOK("openNotebook"), 
    EXECUTE_NOTEBOOK("executeNotebook");
  private String launchReason;
  private ContainerExecutionType(String launchReason) {
    this.launchReason = launchReason;
  }
  public String getContainerType() {
    return launchReason;
  }
  /**
   * Printing the constant yields its string, so OPEN_NOTEBOOK prints as openNotebook, not its
   * constant name.
   */
  @Override
  public String toString()
  {
    return launchReason;
  }
}
