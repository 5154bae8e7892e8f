/*
 * Pairs five enum constants with fixed colon-separated privilege strings, which getPrivilege
 * returns unchanged.
 */
package com.esri.arcgis.turing.admin;

/**
 * Defines privileges needed for ArcGIS Enterprise users
 *
 */
public enum TuringPrivileges {
  // Privileges
  CREATE_NOTEBOOK("premium:publisher:createNotebooks"), SCHEDULE_NOTEBOOK(
      "premium:publisher:scheduleNotebooks"), ALLOW_ARCPY_NOTEBOOK(
          "premium:publisher:createAdvancedNotebooks"), MANAGE_SERVER(
              "portal:admin:manageServers"), MANAGE_SECURITY("portal:admin:manageSecurity");

  private String privilege;

  private TuringPrivileges(String privilege) {
    this.privilege = privilege;
  }

  /**
   * Returns the string given at declaration; for example, MANAGE_SECURITY yields
   * portal:admin:manageSecurity.
   */
  public String getPrivilege() {
    return privilege;
  }

}
