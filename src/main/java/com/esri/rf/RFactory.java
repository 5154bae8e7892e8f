package com.esri.rf;

import com.esri.rf.multipart.MultipartRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The request factory serves up implementations for various request handler
 * stages.
 *
 * <p>A web application's servlet context listener should use {@link
 * #registerParserClass(java.lang.Class) } to register a class for creating new
 * parsers. The listener should also use
 * {@link #registerAllowedOrigins} to register allowed origins for
 * Cross-Origin Resource Sharing.</p>
 */
public class RFactory {

	/**
	 * This state is static and shared by every request and every parser instance.
	 */
	private static Class<? extends RRequestParser> parserClass;
	private static Class<? extends MultipartRequestHandler> handlerClass;
	private static List<RPreHandler> preHandlers;
	private static String[] allowedOrigins;
	/**
	 * by default set to false, implies services directory has REST end point
	 */
	private static boolean servicesDirectoryDisabled = false;
	/**
	 * Whether security checks apply to files in the directories resource;
	 * false by default.
	 */
	private static boolean enableDirectoriesSecurity = false;
	/**
	 * Whether the connector has been re-initialized; false by default.
	 */
	private static boolean connectorReInitialized = false;
	/**
	 * Whether XSS options are enabled; false by default. See setXSSOptions.
	 */
	private static boolean xSSOptions = false;

	/**
	 * Checks if CORS requests should be allowed for the specified HTTP origin.
	 * <p>For more info, see
	 * <a href="http://en.wikipedia.org/wiki/Cross-origin_resource_sharing">
	 * Cross-Origin Resource Sharing</a>.
	 * @param origin The request's Origin header
	 * @return {@code true} if the host is allowed
	 */
	public static boolean isOriginAllowed(String origin) {
		if (origin == null) {
			return false;
		}
		// Null and empty differ: null allows every origin, while an empty array allows none.
		if (allowedOrigins == null) {
			// Null allowedOrigins allows all origins
			return true;
		}
		// "*" is honored only at index 0 after sorting. It sorts ahead of any origin that begins
		// with a letter or digit.
		if (allowedOrigins.length > 0 && allowedOrigins[0].equals("*")) {
			// Allow all origins
			return true;
		}

		// First check for an exact match
		int index = Arrays.binarySearch(allowedOrigins, origin,
				String.CASE_INSENSITIVE_ORDER);
		if (index >= 0) {
			return true;
		}

		// Otherwise check whether the origin starts with any allowed origin
		// that sorts before it. For example, if the allowed origin is
		// "https://example", then requests from "https://example.com"
		// will be allowed.
		// Binary search returns -(insertionPoint) - 1, so this yields the
		// index of the last entry that sorts before the origin.
		index = -index - 2;
		// For example, a result of -4 (insertion point 3) gives index 2, and insertion point 0
		// gives -1, which allows nothing. Every entry from that index down to 0 is tested.
		// Pattern.quote makes dots in the entry match literally.
		for (; index >= 0; index--) {
			if (origin.matches("(?i)^" + Pattern.quote(
					allowedOrigins[index]) + ".*")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers allowed browser origins for Cross-Origin Resource Sharing.
	 * <p>For more info, see
	 * <a href="http://en.wikipedia.org/wiki/Cross-origin_resource_sharing">
	 * Cross-Origin Resource Sharing</a>.
	 * @param hosts Array of allowed hosts, or {@code null} to allow all hosts
	 */
	public static void registerAllowedOrigins(String[] hosts) {
		if (hosts == null) {
			allowedOrigins = null;
		} else {
			// The array is copied before sorting, so later changes to the caller's array cannot
			// break the sort order the search relies on.
			allowedOrigins = hosts.clone();
			Arrays.sort(allowedOrigins, String.CASE_INSENSITIVE_ORDER);
		}
	}

	/**
	 * Registers the class for the parser.
	 * Must be called once before any parsers are created.
	 */
	public static void registerParserClass(Class<? extends RRequestParser> parserClass) {
		// A second registration throws rather than replacing the class.
		if (RFactory.parserClass != null) {
			throw new IllegalStateException("Parser class has already been set");
		}
		RFactory.parserClass = parserClass;
	}

	/**
	 * Registers a pre-handler to be run before every request.
	 * This method can be called more than once to register multiple handlers.
	 */
	public static void registerPreHandler(RPreHandler preHandler) {
		if (preHandlers == null) {
			preHandlers = new ArrayList<RPreHandler>();
		}
		// The list keeps registration order, and registering the same handler twice adds it twice.
		preHandlers.add(preHandler);
	}

	/**
	 * Gets the pre-handlers for requests.
	 * @return A list with zero or more pre-handlers
	 */
	public static List<RPreHandler> getPreHandlers() {
		if (preHandlers == null) {
			// With nothing registered, the result is an immutable empty list. Otherwise it is the
			// registry's own list, not a copy.
			return Collections.emptyList();
		} else {
			return preHandlers;
		}
	}

	/**
	 * Creates a new instance of the parser.
	 */
	public static RRequestParser newParser() {
		if (parserClass == null) {
			throw new IllegalStateException("Parser class has not been set");
		}
		try {
			// A fresh parser is created per call. AbstractRequestParser keeps per-request state in
			// fields, so instances must not be shared. The class needs an accessible no-argument
			// constructor.
			return parserClass.newInstance();
		} catch (Exception e) {
			throw new RException("Error instantiating parser", e);
		}
	}

	/**
	 * Registers the class to be used for multi-part request handling.
	 * @param handlerClass The class of the multi-part handler
	 */
	public static void registerMultipartRequestHandlerClass(Class<? extends
			MultipartRequestHandler> handlerClass) {
		if (RFactory.handlerClass != null) {
			throw new IllegalStateException(
					"MultipartRequestHandler class has already been set");
		}
		RFactory.handlerClass = handlerClass;
	}

	/**
	 * Creates a new multi-part request handler.
	 * <p>This handler must have a registered class using {@link
	 * #registerMultipartRequestHandlerClass(java.lang.Class)}.</p>
	 * @param rreq The request to be handled
	 */
	public static MultipartRequestHandler newMultipartRequestHandler(RRequest rreq) {
		if (handlerClass == null) {
			throw new IllegalStateException(
					"MultipartRequestHandler class has not been set");
		}
		MultipartRequestHandler handler = null;
		try {
			handler = handlerClass.newInstance();
		} catch (Exception e) {
			throw new RException(
					"Error instantiating multi-part request handler", e);
		}
		// The handler has already parsed the request when it is returned, and exceptions from
		// parseRequest are not wrapped.
		handler.parseRequest(rreq);
		return handler;
	}

	/**
	 * Checks if a class has been registered to handle multi-part requests.
	 * @return {@code true} if a multi-part request handler class has been
	 * registered for use
	 */
	public static boolean isMultipartRequestHandlerRegistered() {
		return handlerClass != null;
	}

	/**
	 * @return the servicesDirectoryDisabled
	 */
	public static boolean isServicesDirectoryDisabled() {
		return servicesDirectoryDisabled;
	}

	/**
	 * @param sdDisabled the servicesDirectoryDisabled to set
	 */
	public static void disableServicesDirectory(boolean sdDisabled) {
		servicesDirectoryDisabled = sdDisabled;
	}

	/**
	 * @return the enableDirectoriesSecurity
	 */
	public static boolean isDirectoriesSecurityEnabled() {
		return enableDirectoriesSecurity;
	}

	/**
	 * @param enableDirSecurity the enableDirectoriesSecurity to set
	 */
	public static void enableDirectoriesSecurity(boolean enableDirSecurity) {
		enableDirectoriesSecurity = enableDirSecurity;
	}

	/**
	 * @return the connectorReInitialized
	 */
	public static boolean isConnectorReInitialized() {
		return connectorReInitialized;
	}

	/**
	 * @param connReInit the connectorReInitialized to set
	 */
	public static void setConnectorReInitialized(boolean connReInit) {
		connectorReInitialized = connReInit;
	}

	/**
	 * @return the xssOptions
	 */
	public static boolean isXSSOptionsEnabled() {
		return xSSOptions;
	}

	/**
	 * @param xssopt the xssOptions to set
	 */
	public static void setXSSOptions(boolean xssopt) {
		xSSOptions = xssopt;
	}

}
