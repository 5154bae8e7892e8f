/*
 * Holds the framework's process-wide configuration in static fields: the parser and multipart
 * handler classes, the pre-handlers, the allowed origins and several feature flags. Each of the
 * two classes can be registered only once and must be registered before newParser or
 * newMultipartRequestHandler is called. Those two methods create a fresh instance on every call
 * through the no-argument constructor. The flags have plain getters and setters with no
 * registration rule.
 */
package com.esri.arcgis.rest.framework;

import com.esri.arcgis.discovery.util.RequestUtil;
import com.esri.arcgis.rest.framework.multipart.MultipartRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RFactory
{
  private static Class<? extends RRequestParser> parserClass;
  private static Class<? extends MultipartRequestHandler> handlerClass;
  private static List<RPreHandler> preHandlers;
  private static String[] allowedOrigins;
  private static boolean servicesDirectoryDisabled = false;
  private static boolean enableDirectoriesSecurity = false;
  private static boolean connectorReInitialized = false;
  private static boolean xSSOptions = false;
  /**
   * Callback functions start enabled, and the other four flags start false.
   */
  private static boolean callbackFunctionsEnabled = true;

  public static boolean isOriginAllowed(String origin) {
    return RequestUtil.isOriginAllowed(allowedOrigins, origin);
  }
  
  /**
   * Null clears the list. Otherwise a copy is stored, so later changes to the caller's array are
   * not seen, and the copy is sorted ignoring case.
   */
  public static void registerAllowedOrigins(String[] allowedOrigins) {
    if (allowedOrigins == null) {
      RFactory.allowedOrigins = null;
    } else {
    	RFactory.allowedOrigins = allowedOrigins.clone();
    	Arrays.sort(RFactory.allowedOrigins, String.CASE_INSENSITIVE_ORDER);
    }
  }
  
  public static void registerParserClass(Class<? extends RRequestParser> parserClass)
  {
    if (RFactory.parserClass != null) {
      throw new IllegalStateException("Parser class has already been set");
    }
    RFactory.parserClass = parserClass;
  }
  
  /**
   * The list is created on the first registration; duplicates are kept and the order of
   * registration is preserved.
   */
  public static void registerPreHandler(RPreHandler preHandler)
  {
    if (preHandlers == null) {
      preHandlers = new ArrayList<>();
    }
    preHandlers.add(preHandler);
  }
  
  /**
   * Returns the live registered list, or an immutable empty list when nothing has been registered.
   */
  public static List<RPreHandler> getPreHandlers()
  {
    if (preHandlers == null) {
      return Collections.emptyList();
    }
    return preHandlers;
  }
  
  public static RRequestParser newParser()
  {
    if (parserClass == null) {
      throw new IllegalStateException("Parser class has not been set");
    }
    try
    {
      // Any reflection failure, including a missing no-argument constructor or a constructor that
      // throws, is wrapped in RException.
      return parserClass.newInstance();
    }
    catch (Exception e)
    {      
      throw new RException("Error instantiating parser", e);
    }
  }
  
  public static void registerMultipartRequestHandlerClass(Class<? extends MultipartRequestHandler> handlerClass)
  {
    if (RFactory.handlerClass != null) {
      throw new IllegalStateException("MultipartRequestHandler class has already been set");
    }
    RFactory.handlerClass = handlerClass;
  }
  
  public static MultipartRequestHandler newMultipartRequestHandler(RRequest rreq)
  {
    if (handlerClass == null) {
      throw new IllegalStateException("MultipartRequestHandler class has not been set");
    }
    
    MultipartRequestHandler handler = null;
    try
    {
      handler = handlerClass.newInstance();
    }
    catch (Exception e)
    {
      throw new RException("Error instantiating multi-part request handler", e);
    }
    // The new handler runs parseRequest on rreq before it is returned to the caller.
    handler.parseRequest(rreq);
    return handler;
  }
  
  public static boolean isMultipartRequestHandlerRegistered()
  {
    return handlerClass != null;
  }

public static boolean isServicesDirectoryDisabled() {
	return servicesDirectoryDisabled;
}

public static void disableServicesDirectory(boolean sdDisabled) {
	RFactory.servicesDirectoryDisabled = sdDisabled;
}

public static boolean isDirectoriesSecurityEnabled() {
	return enableDirectoriesSecurity;
}

public static void enableDirectoriesSecurity(boolean enableDirSecurity) {
	RFactory.enableDirectoriesSecurity = enableDirSecurity;
}

public static boolean isConnectorReInitialized() {
	return connectorReInitialized;
}

public static void setConnectorReInitialized(boolean connReInit) {
	RFactory.connectorReInitialized = connReInit;
}

public static boolean isXSSOptionsEnabled() {
	return xSSOptions;
}

public static void setXSSOptions(boolean xssOptions) {
	RFactory.xSSOptions = xssOptions;
}

public static boolean isCallbackFunctionsEnabled() {
	return callbackFunctionsEnabled;
}

public static void setCallbackFunctionsEnabled(boolean callbackFunctionsEnabled) {
	RFactory.callbackFunctionsEnabled = callbackFunctionsEnabled;
}
  
}
