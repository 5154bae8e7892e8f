package com.esri.arcgis.rest.framework;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.logging.LogContext;
import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.discovery.security.manager.TimeBasedLRUCache;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.framework.util.ResponseWrapper;
import com.esri.arcgis.rest.handler.imageserver.ImageTileHandler;
import com.esri.arcgis.rest.handler.mapserver.MapTileHandler;
import com.esri.arcgis.rest.server.imageserver.ImageServiceClient;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Fast path for tile URLs under /services/. It checks access, using two caches to skip repeat
 * checks, and then serves the tile directly. Example:
 * ".../services/Folder/Roads/MapServer/tile/3/5/7" gives service "Folder/Roads", level 3, row 5,
 * col 7.
 */
public class TileHandler {

	private static final String SERVICES_KEY = "/services/";
	private static final int SERVICES_KEY_LEN = SERVICES_KEY.length();
	
	private static final String SERVICE_NAME = "serviceName";
	private static final String SERVICE_TYPE = "serviceType";
	
	private static final String MAPSERVER_KEY = "MapServer";
	private static final String MAPSERVER_TILE_KEY = "/MapServer/tile/";
	private static final int MAPSERVER_TILE_KEY_LEN = MAPSERVER_TILE_KEY.length();

	private static final String IMAGESERVER_KEY = "ImageServer";
	private static final String IMAGESERVER_TILE_KEY = "/ImageServer/tile/";
	private static final int IMAGESERVER_TILE_KEY_LEN = IMAGESERVER_TILE_KEY.length();
	
	private static final String WMTS = "WMTS";
	
	// <serviceName, "Everyone">
	private static TimeBasedLRUCache authCacheForAnonymousServices = new TimeBasedLRUCache();
	
	// Number of service+token+referers records in the cache that will be used to identify that a secure
	// tile request has been validated
	
	private static boolean isPortalAuthenticationTier = false;
	private static final String TOKEN_COOKIE_NAME = "agstoken";
	private static int MAX_CACHE_SIZE_FOR_SECURE_SERVICES = 200000;
	static {
		try {
			MAX_CACHE_SIZE_FOR_SECURE_SERVICES = SiteManager.getInstance().getSystemManager().getProperties().getInt("CacheSizeForSecureTileRequests");
		} catch (Exception ignore) {
			// Set to a large value by default
			MAX_CACHE_SIZE_FOR_SECURE_SERVICES = 200000;
		}
		
		try {
			// If the tier cannot be read, this stays false and both caches are used.
			isPortalAuthenticationTier = SecurityFactory.getSecurityConfig().getAuthTier() == AuthenticationTier.ARCGIS_PORTAL;
		} catch (Exception ignore) {}
	}
	private static TimeBasedLRUCache authCacheForSecureServices = new TimeBasedLRUCache(MAX_CACHE_SIZE_FOR_SECURE_SERVICES);

	/**
	 * @return True if this util was able to handle the request.
	 */
	public static boolean handleTileRequest(HttpServletRequest req,
			HttpServletResponse res) {
		boolean result = false;
		try {
			RUtil.processOriginHeader(req, res);
			String reqUrl = req.getRequestURI();
			
			
			int mapIdx;
			int imageIdx = -1;
			// The second indexOf only runs when the MapServer key is absent, so imageIdx stays -1
			// for map requests. A key found at index 0 does not count as a match.
			if ((mapIdx = reqUrl.indexOf(MAPSERVER_TILE_KEY)) > 0
					|| (imageIdx = reqUrl.indexOf(IMAGESERVER_TILE_KEY)) > 0 ) {
				RRequest rreq = RRequest.newLiteInstance(req, res, null);

				// Without "/services/", indexOf gives -1 and serviceIdx becomes 9. If the
				// substring below then throws, the outer catch returns false.
				int serviceIdx = reqUrl.indexOf(SERVICES_KEY) + SERVICES_KEY_LEN;
				String serviceType = MAPSERVER_KEY;
				int tileIdx = -1;
				boolean mapTileReq = true;
				if (mapIdx > -1) {
					tileIdx = mapIdx;
				} else {
					tileIdx = imageIdx;
					serviceType = IMAGESERVER_KEY;
					mapTileReq = false;
				}
				String serviceName = RUtil.decodeUrl(reqUrl.substring(serviceIdx, tileIdx));
				rreq.setNamedToken(SERVICE_NAME, serviceName);
				rreq.setNamedToken(SERVICE_TYPE, serviceType);
				
				// A rejected request still counts as handled. The error JSON is written and true
				// is returned, so no other handler runs.
				try {
					// Handle security
					handleSecurity(req, res, serviceName, serviceType);
				} catch (WebSecurityManagerException e) {
					RUtil.logger().log(Level.INFO, "WebSecurityManagerException " + e.getMessage());
					HttpException httpException = new HttpException(e.getErrorCode(), e.getMessage(), e);
					RUtil.jsonObjectResponse(RUtil.errorJson(httpException, RRequest.getInstance(req)), req, res);

					// Make sure to call .done() method after the response has been written to the output stream. Otherwise, the .done() method might close
					// the stream.
					if (res instanceof ResponseWrapper) {
						((ResponseWrapper)res).done();
					}
					// Cancel the filter chain.
					return true;
				}

				TileCoordinates tileCoordinates = null;
				// For WMTS URLs tileCoordinates stays null. The method returns false after the
				// security check and the request goes on to other handlers.
				if (!reqUrl.contains(WMTS)) {
					// Parse coordinates
					int keyLength = mapTileReq ? MAPSERVER_TILE_KEY_LEN : IMAGESERVER_TILE_KEY_LEN;
					// "/+" treats a run of slashes as one separator. Tokens after the third are
					// ignored.
					String[] tokens = reqUrl.substring(tileIdx + keyLength).split("/+");
					tileCoordinates = getTileCoordinates(tokens);
				}
				
				if (tileCoordinates != null) {
					// Set before the tile is written. If the handler throws, the catch below
					// resets it to false.
					result = true;
	
					if (mapTileReq) {
						MapTileHandler handler = new MapTileHandler(
								tileCoordinates.level, tileCoordinates.row, tileCoordinates.col);
						MapServiceClient client = new MapServiceClient(serviceName);
						handler.tile(rreq, client);
					} else {
						ImageTileHandler handler = new ImageTileHandler(
								tileCoordinates.level, tileCoordinates.row, tileCoordinates.col);
						ImageServiceClient client = new ImageServiceClient(serviceName);
						handler.tile(rreq, client);
					}
				}
			}
		} catch (Exception e) {
			result = false;
		} finally {
			// Runs on every exit, including the early return after a security error, so
			// thread-bound user and log context are cleared before the thread serves another
			// request.
			UserContext.clearUserName();
			LogContext.clearAll();
		}

		return result;
	}
	
	/**
	 * Returns null when fewer than three tokens exist or one is not a number, e.g. "3/5" or
	 * "3/a/7".
	 */
	protected static TileCoordinates getTileCoordinates(String[] tokens) {
		try {
			return new TileCoordinates(Integer.parseInt(tokens[0]),
					Long.parseLong(tokens[1]), Long.parseLong(tokens[2]));
		} catch (Exception e) {
			return null;
		}
	}

	private static void handleSecurity(HttpServletRequest req, HttpServletResponse res, String serviceName, String serviceType) throws IOException, WebSecurityManagerException {
		/**
		 *  Workflow Description
		 *  -----------------------
		 *  1. Check if the service is cached as an Anonymous service. If so, return.
		 *  2. Find if a secure tile request has already been authenticated by using a combination of service name and token. If so, return.
		 *  3. Authenticate and authorize the request.
		 *  4. Find if a service is anonymous. If the service is anonymous, cache the service request.
		 */
		
		// FIRST
		if (authCacheForAnonymousServices.get(serviceName) != null) {
			// The service is an anonymous service and is cached as one.
			return;
		}
		
		// SECOND
		// Initialize the web security manager.
		WebSecurityManager securityManager = new WebSecurityManager(req, res);
		String authenticationKey = securityManager.getAuthenticationKeyForFasterTileValidations();
		String referer = req.getHeader("Referer");
		// Find the service, token, and referer combination in the cache
		if (authenticationKey != null && authenticationKey.trim().length() > 0) {
			// A null referer is concatenated as the text "null". Requests with no Referer for the
			// same service and key therefore share one entry.
			if (authCacheForSecureServices.get(generateKeyForSecureServicesCache(serviceName, authenticationKey, referer)) != null) {
				return;
			}
		}
		
		// THIRD - Authenticate and authorize the user
		String[] additionalTokens = {TOKEN_COOKIE_NAME};
		securityManager.authenticate(additionalTokens);

		// Authorize against the folder and the service name
		String [] folderService = splitServiceName(serviceName);
		Resource resource = new Resource(folderService[0], folderService[1], serviceType);
		securityManager.authorize(resource, null);
		
		
		// FOURTH - Nothing is cached when the authentication tier is Portal
		if (!isPortalAuthenticationTier && RUtil.isEmptyString(securityManager.getUser())) {
			authCacheForAnonymousServices.add(serviceName, "Everyone");
		} else if (!isPortalAuthenticationTier) {
			// The service is a secure service. Cache the service-token-referrer combination. 
			// Store SERVICE:TOKEN:REFERRER in the cache.
			authCacheForSecureServices.add(generateKeyForSecureServicesCache(serviceName, authenticationKey, referer), "");
		}
	}
	
	// Split the serviceName into a list of size 2, where list[0] contains the folder name (null if no folder), and
	// list[1] contains the service name.
	private static String[] splitServiceName(String serviceName) {
		int index = serviceName.lastIndexOf("/");
		// "A/B/Roads" gives ["A/B", "Roads"], and "Roads" gives [null, "Roads"].
		return index < 0 ? new String[]{null, serviceName} : new String[]{serviceName.substring(0, index), serviceName.substring(index+1)};
	}
	
	/**
	 * Generates a string for the cache whose records are the service, token and referrer combination that are used for secure tile requests.
	 * @param serviceName Name of the service
	 * @param authenticationKey Token
	 * @param referer Referer header of the request
	 * @return the cache key
	 */
	private static String generateKeyForSecureServicesCache(String serviceName, String authenticationKey, String referer) {
		return serviceName + ":" + authenticationKey + ":" + referer;
	}
	
	private static class TileCoordinates {
		public final int level;
		public final long row;
		public final long col;
		
		public TileCoordinates(Integer level, Long row, Long col) {
			// A null part becomes -1. Values coming from getTileCoordinates are never null.
			this.level = level == null ? -1 : (int) level;
			this.row = row == null ? -1 : (long) row;
			this.col = col == null ? -1 : (long) col;
		}
	}

	/**
	 * After this, the next request for each service goes through full authentication again.
	 */
	public static void clearAllCache() {
		authCacheForAnonymousServices.clear();
		authCacheForSecureServices.clear();
	}

}
