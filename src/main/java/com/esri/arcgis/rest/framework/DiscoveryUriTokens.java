/*
 * String constants naming the segments of the REST URL, one per segment; the parser matches
 * segments spelled the same way, including the mixed-case getEdits and updateDefinition.
 */
package com.esri.arcgis.rest.framework;

public class DiscoveryUriTokens
{
  public static final String ADMIN = "admin";
  public static final String INFO = "info";
  public static final String SELF = "self";
  public static final String CACHE = "cache";
  public static final String SERVICES = "services";
  public static final String PROPERTIES = "properties";
  public static final String UPDATE = "update";
  public static final String CLEAR = "clear";
  public static final String GET_EDITS = "getEdits";
  public static final String RE_INITIALIZE = "reinitialize";
  public static final String LOGIN = "login";
  public static final String LOGOUT = "logout";
  public static final String TOKENS = "tokens";
  public static final String SERVICES_DIRECTORY = "servicesdirectory";
  public static final String ENABLE = "enable";
  public static final String DISABLE = "disable";
  public static final String HEALTH_CHECK = "healthcheck";
  public static final String SERVICE_PROPERTIES = "serviceproperties";
  public static final String START = "start";
  public static final String STOP = "stop";
  public static final String REFRESH = "refresh";
  public static final String DELETE = "delete";
  public static final String UPDATE_DEFINITION = "updateDefinition";
  /**
   * interceptor is the segment that the admin branch routes on, and the parser takes whatever
   * segment follows it as the operation, which is where names such as the ones below would appear.
   */
  public static final String ENTERPRISE_INTERCEPTOR = "interceptor";
  public static final String LOAD_ENTERPRISE_INTERCEPTOR = "loadEnterpriseInterceptor";
  public static final String CLEAN_ENTERPRISE_INTERCEPTOR = "cleanEnterpriseInterceptor";
  public static final String UNLOAD_ENTERPRISE_INTERCEPTOR = "unLoadEnterpriseInterceptor";
  public static final String LOAD_REGISTERED_ENTERPRISE_INTERCEPTORS = "loadRegisteredEnterpriseInterceptors";
  public static final String CLEAN_REGISTERED_ENTERPRISE_INTERCEPTORS = "cleanRegisteredEnterpriseInterceptors";
  
}
