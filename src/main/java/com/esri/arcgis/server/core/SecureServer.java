package com.esri.arcgis.server.core;

/**
 * Credentials of a secured server.
 *
 */
interface SecureServer {
	
  /**
   * @return The user name.
   */
  String getUser();
  
  /**
   * @return The password.
   */
  String getPassword();
  
}
