/*
 * Lowercase path-segment names that DiscoveryRequestParser compares with incoming request segments
 * through tokenMatches, to choose the admin, info, login and logout handlers and their
 * sub-operations.
 */
package com.esri.discovery.app;

public class DiscoveryUriTokens {

  public static final String ADMIN = "admin";
  public static final String INFO = "info";
  public static final String CACHE = "cache";
  public static final String PROPERTIES = "properties";
  public static final String UPDATE = "update";
  public static final String CLEAR = "clear";
  /**
   * Matched only after "admin", where it routes to DiscoveryConnectorHandler.
   */
  public static final String RE_INITIALIZE = "reinitialize";
  public static final String LOGIN = "login";
  public static final String LOGOUT = "logout";
  public static final String TOKENS = "tokens";
  public static final String SERVICES_DIRECTORY = "servicesdirectory";
  public static final String ENABLE = "enable";
  public static final String DISABLE = "disable";
  /**
   * Checked only directly after "info".
   */
  public static final String HEALTH_CHECK = "healthcheck";

}
