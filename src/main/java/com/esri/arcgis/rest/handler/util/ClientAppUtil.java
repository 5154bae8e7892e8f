/*
 * Static helpers for REST service handlers. The main path turns an incoming RRequest into an
 * AGSInput for the server connector, packing the token, referer, privileges, roles and security
 * provider into a JSON env-properties string. Other methods write typed responses, either from
 * byte arrays or by forwarding to a JSP, and answer per-service questions such as capabilities,
 * upload rules, static ETags and LOD pixels by reading service config through AGSConnectorFactory.
 * In the portal authentication tier, verifyAndAddOwnerRole and setPortalUserPrivileges change
 * request-scoped roles and privileges, and they must run before createAGSInput for the changes to
 * reach the env properties. Their admin-client lookups are memoized in static time-based LRU
 * caches keyed by folder, service, type and often token; clearAllCaches empties them.
 */
package com.esri.arcgis.rest.handler.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.util.AGSOSUtil;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.security.manager.TimeBasedLRUCache;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.framework.util.ZipResponseWrapper;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.geoenrichment.GeoEnrichmentVersionProvider;
import com.esri.arcgis.rest.handler.statistics.BandWidthUsageTracker;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ServiceClient;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.adserver.AnalyticQueryServiceClient;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members behind a private constructor, so every field below is process-wide
 * state shared by all callers.
 */
public class ClientAppUtil {

	/**
	 * Prefix for clientFilePath; the relative path is appended as is, so it needs its own leading
	 * slash.
	 */
	public static final String CLIENT_FOLDER = "/www/client";

	/**
	 * Bytes per megabyte; shouldAllowUploadByFileSize divides byte counts by it using integer
	 * division.
	 */
	public static final long MB_CONST = 1024 * 1024;

	/**
	 * Request key holding a UserRoles object, and also the env-properties key for the comma-joined
	 * role names built in processUserRoles.
	 */
	public static final String USER_ROLES = "userRoles";
	/**
	 * The spelling must stay identical to the "userPrivilges" literal that createAGSInput reads
	 * from requestProperties, because setPortalUserPrivileges writes under this key.
	 */
	public static final String USER_PRIVILEGES = "userPrivilges";

	/**
	 * Plain substring test: any privilege name containing it is kept by
	 * getAllServerRolePrivileges, and by getAllFSServerRolePrivileges unless it also contains the
	 * Indoors marker.
	 */
	public static final String FEATURE_PRIVILEGE = "features";
	public static final String LTS_FEATURE_PRIVILEGE = "portal:user:viewTracks";
	/**
	 * Prefix that getAllServerRolePrivileges strips, keeping only the text after the colon.
	 */
	public static final String USER_LICENSE_PRIVILEGE = "userLicenseTypeExtension:";
	public static final String USER_NA_PRIVILEGE = "premium:user:networkanalysis:";
	public static final String USER_GEOCODE_PRIVILEGE = "premium:user:geocode:";
	public static final String KNOWLEDGE_PUBLISH_PRIVILEGE = "portal:publisher:publishKnowledgeGraph";
	/**
	 * Case-sensitive substring that keeps a feature privilege out of getAllFSServerRolePrivileges.
	 */
	public static final String FEATURE_INDOORS_PRIVILEGE = "Indoors";
	public static final String ORG_LIMIT_LOGGING = "limitLogging";
	/**
	 * Key into requestProperties; its value is appended to the privileges array in createAGSInput
	 * and compared in ifRequestFromTrustedServer.
	 */
	public static final String TRUSTED_PRIVILEGE = "trustedprivilege";
	/**
	 * Set once by the static initializer and read by the portal-only methods; it stays false if
	 * the security config lookup throws.
	 */
	private static boolean isPortalAuthenticationTier = false;
	/**
	 * Result of getSecurityProvider captured at class load; its enum name is written as
	 * "securityProvider" into every env-properties JSON.
	 */
	private static SecurityProvider provider = SecurityProvider.standalone;
	/**
	 * Null until getCacheForOwnedService first runs and builds it from ArcGISPortal size and
	 * expiry settings; clearAllCaches therefore checks it for null.
	 */
	private static TimeBasedLRUCache cacheForOwnedService = null;
	private static TimeBasedLRUCache cacheForUserPrivileges = null;
	/**
	 * Eagerly built with default settings; it holds the metadata format under one fixed key,
	 * shared by all users.
	 */
	private static TimeBasedLRUCache cacheForPortalInfo = new TimeBasedLRUCache();
	/**
	 * Holds directories-security flags per folder, service and type.
	 */
	private static TimeBasedLRUCache cacheForServerInfo = new TimeBasedLRUCache();
	/**
	 * Maps a folder/service/type key to its list of allowed app ids; an empty list is cached too,
	 * meaning no restriction.
	 */
	private static TimeBasedLRUCache cacheForAllowedServiceAppIds = new TimeBasedLRUCache();
	/**
	 * Resolved on the first writeGeoJSONResponse call and reused for the rest of the process, so
	 * later changes to the system property are not seen.
	 */
	private static String geoJsonContentType = null;
	/**
	 * Used with matcher().matches(), so the whole type string must equal one alternative, ignoring
	 * case; "featureserver" matches, "FeatureServerX" does not.
	 */
	private static String extServerRegexStr = "(?i)FeatureServer|MobileServer|NAServer|UtilityNetworkServer|VersionManagementServer|NetworkDiagramServer|ParcelFabricServer|ValidationServer|TraceNetworkServer|TopographicProductionServer|OGCFeatureServer";
	private static final Pattern EXT_SERVER_REGEX = Pattern.compile(extServerRegexStr);

	public static final String TOKEN_COOKIE_NAME = "agstoken";
	/**
	 * Case-insensitive match for any content type with htm, html or svg after a slash, for example
	 * "text/html" or "image/svg+xml"; attachmentResponse replaces such types with text/plain.
	 */
	public static final String INVALID_CONTENT_TYPES_REGEX = "^(?i)(.*/(htm|html|svg).*)";

	static {
		// Any exception leaves the defaults, a non-portal tier and the standalone provider, in
		// force for the life of the class.
		try {
			isPortalAuthenticationTier = SecurityFactory.getSecurityConfig().getAuthTier() == AuthenticationTier.ARCGIS_PORTAL;
			provider = getSecurityProvider();
		} catch (Exception e) {
		}
	}

	/**
	 * Expiry is configured in minutes and converted to milliseconds; for example, 5 minutes
	 * becomes 5*60*1000 = 300000 ms.
	 */
	private static TimeBasedLRUCache getCacheForOwnedService() {
		if (cacheForOwnedService != null)
			return cacheForOwnedService;
		cacheForOwnedService = new TimeBasedLRUCache(ArcGISPortal.getMaxNumberOfValidatedEntitiesToCache());
		cacheForOwnedService
				.setCacheExpirationTime(ArcGISPortal.getValidatedEntitiesCacheDurationInMinutes() * 60 * 1000);
		return cacheForOwnedService;
	}

	/**
	 * Same construction as the owned-service cache, but holds privilege JSON strings under keys
	 * containing "_privileges_".
	 */
	private static TimeBasedLRUCache getCacheForUserPrivileges() {
		if (cacheForUserPrivileges != null)
			return cacheForUserPrivileges;
		cacheForUserPrivileges = new TimeBasedLRUCache(ArcGISPortal.getMaxNumberOfValidatedEntitiesToCache());
		cacheForUserPrivileges
				.setCacheExpirationTime(ArcGISPortal.getValidatedEntitiesCacheDurationInMinutes() * 60 * 1000);
		return cacheForUserPrivileges;
	}

	/**
	 * Plain concatenation, for example "/js/app.js" gives "/www/client/js/app.js".
	 */
	public static String clientFilePath(String relativePath) {
		return CLIENT_FOLDER + relativePath;
	}

	/**
	 * The output format comes from toOutputFormat, and the three-argument overload then marks the
	 * input as an aggregate request.
	 */
	public static AGSInput createAGSInput(RRequest rreq) {
		return createAGSInput(rreq, toOutputFormat(rreq));
	}

	public static AGSInput createAGSInput(RRequest rreq, String outputFormat) {
		return createAGSInput(rreq, outputFormat, true);
	}

	/**
	 * Builds the connector input in three steps: request basics (content type, method, body
	 * stream, admin flag, ETag), then env properties chosen by where a token is found, then the
	 * optional output format.
	 */
	public static AGSInput createAGSInput(RRequest rreq, String outputFormat, boolean aggregateRequest) {
		boolean computeEtag = rreq.shouldComputeETag();
		String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
		UserRoles userRoles = (UserRoles) rreq.get(USER_ROLES);
		String etag = null;
		if (computeEtag)
			etag = rreq.getIfNoneMatchRequestHeader(); // set etag only if computeEtag is true
		AGSInput.Builder builder = new AGSInput.Builder();
		builder.setRequestContentType(rreq.getRequest().getContentType());
		String requestMethod = rreq.getRequest().getMethod();
		builder.setRequestMethod(requestMethod);
		// An IOException is only logged, and the input is built without a body stream.
		try {
			builder.setRequestInputStream(rreq.getRequest().getInputStream());
		} catch (IOException e) {
			ClientUtil.logger().log(Level.SEVERE, "Exception in getting request input stream ", e);
		}
		// Any non-null "admin" named token in the matched route marks the request as under the
		// admin hierarchy.
		boolean isUnderAdminHierarchy = rreq.getNamedToken("admin") != null;
		builder.setUnderAdminHierarchy(isUnderAdminHierarchy);
		builder.setComputeEtag(computeEtag).setEtag(etag).setAggregateRequest(aggregateRequest)
				.setRequestContextUrl(requestContextUrl).setUserRoles(userRoles);
		// Use the security properties when they have been set on the request
		if (rreq.getRequest().getAttribute("requestProperties") != null) {
			// Unchecked cast of the request attribute to a string map; the branches below pick the
			// token from this map first, then from the "token" request parameter, and otherwise
			// send none.
			Map<String, String> requestProperties = (Map<String, String>) rreq.getRequest()
					.getAttribute("requestProperties");
			// Token and referer both come from requestProperties here, so a token parameter on the
			// URL is ignored whenever the map already holds a token.
			if (requestProperties != null && !RUtil.isEmptyString(requestProperties.get("token"))) {
				JSONObject envProperties = new JSONObject();
				envProperties.put("token", requestProperties.get("token"));
				envProperties.put("referer", requestProperties.get("referer"));
				if (requestProperties.get("privilege") != null) {
					envProperties.put("privilege", requestProperties.get("privilege"));
				}

				if (requestProperties.get("webGISServerTrustKey") != null) {
					envProperties.put("webGISServerTrustKey", requestProperties.get("webGISServerTrustKey"));
				}

				// The stored privileges must be JSON array text; for example
				// '["features:user:edit"]' with a trusted privilege "features:admin:trusted"
				// becomes ["features:user:edit","features:admin:trusted"].
				if (requestProperties.get("userPrivilges") != null) {
					JSONArray jsonArray = new JSONArray(requestProperties.get("userPrivilges"));
					if (requestProperties.get(TRUSTED_PRIVILEGE) != null) {
						jsonArray.put(requestProperties.get(TRUSTED_PRIVILEGE));
					}
					envProperties.put("privileges", jsonArray);
				}
				// set 'securityProvider' info in the 'envProperties'
				envProperties.put("securityProvider", provider.name());
				// set 'userRoles' info from UserRoles in the 'envProperties'
				processUserRoles(userRoles, envProperties);
				builder.setEnvProperties(envProperties.toString());
			} else if (!RUtil.isEmptyString(rreq.param("token"))) {
				JSONObject envProperties = new JSONObject();
				envProperties.put("token", rreq.param("token"));
				envProperties.put("referer", rreq.getRequest().getHeader("referer"));
				if (requestProperties.get("privilege") != null) {
					envProperties.put("privilege", requestProperties.get("privilege"));
				}

				if (requestProperties.get("webGISServerTrustKey") != null) {
					envProperties.put("webGISServerTrustKey", requestProperties.get("webGISServerTrustKey"));
				}

				if (requestProperties.get("userPrivilges") != null) {
					JSONArray jsonArray = new JSONArray(requestProperties.get("userPrivilges"));
					if (requestProperties.get(TRUSTED_PRIVILEGE) != null) {
						jsonArray.put(requestProperties.get(TRUSTED_PRIVILEGE));
					}
					envProperties.put("privileges", jsonArray);
				}
				// set 'userRoles' info from UserRoles in the 'envProperties'
				processUserRoles(userRoles, envProperties);
				// set 'securityProvider' info in the 'envProperties'
				envProperties.put("securityProvider", provider.name());
				builder.setEnvProperties(envProperties.toString());
			} else {
				JSONObject envProperties = new JSONObject();
				String referer = RUtil.getHeaderIgnoreCase("referer", rreq.getRequest());
				if (RUtil.isEmptyString(referer))
					referer = RUtil.getHeaderIgnoreCase("referrer", rreq.getRequest());
				envProperties.put("referer", referer);
				if (requestProperties.get("privilege") != null) {
					envProperties.put("privilege", requestProperties.get("privilege"));
				}

				if (requestProperties.get("userPrivilges") != null) {
					JSONArray jsonArray = new JSONArray(requestProperties.get("userPrivilges"));
					envProperties.put("privileges", jsonArray);
				}
				if (requestProperties.get("webGISServerTrustKey") != null) {
					envProperties.put("webGISServerTrustKey", requestProperties.get("webGISServerTrustKey"));
				}

				envProperties.put("securityProvider", provider.name());
				builder.setEnvProperties(envProperties.toString());
			}

		} else {
			// With no requestProperties attribute, only the referer and securityProvider are sent.
			JSONObject envProperties = new JSONObject();
			String referer = RUtil.getHeaderIgnoreCase("referer", rreq.getRequest());
			if (RUtil.isEmptyString(referer))
				referer = RUtil.getHeaderIgnoreCase("referrer", rreq.getRequest());
			envProperties.put("referer", referer);
			envProperties.put("securityProvider", provider.name());
			builder.setEnvProperties(envProperties.toString());
		}

		// A null format leaves the builder's own default untouched.
		if (outputFormat != null)
			builder.setOuputFormat(outputFormat);

		return builder.build();
	}

	/**
	 * Method to process UserRoles and add 'envProperties'
	 *
	 * @param userRoles
	 * @param envProperties
	 */
	private static void processUserRoles(UserRoles userRoles, JSONObject envProperties) {
		// first check if the 'userRoles' is null or not, if not then check the roles
		if (userRoles != null && userRoles.getRoles() != null) {
			// Roles are joined only when at least one exists, so an empty array leaves the key
			// absent; {"admin","publisher"} becomes "admin,publisher".
			String[] roles = userRoles.getRoles();
			if (roles.length > 0) {
				String csvRoles = String.join(",", roles);
				envProperties.put(USER_ROLES, csvRoles);
			}
		}
	}

	/**
	 * A CUSTOM format returns the raw "f" parameter, which may be null. Listed formats return
	 * their own name, and every other format, including a null one, becomes "json".
	 */
	public static String toOutputFormat(RRequest rreq) {
		RFormat format = rreq.getFormat();
		if (format == RFormat.CUSTOM)
			return rreq.param("f");
		return (format != null && format.isFormatIn(RFormat.IMAGE, RFormat.KMZ, RFormat.LAYER, RFormat.GEOJSON,
				RFormat.PGEOJSON, RFormat.BIN, RFormat.FILE, RFormat.PBF)) ? format.getName() : "json";
	}

	public static void writePbfResponse(RRequest rreq, byte[] pbf) throws IOException {
		rreq.writeByteArrayResponse(pbf, RUtil.toMap("Content-Type", "application/x-protobuf"));
	}

	public static void writeGeoJSONResponse(RRequest rreq, byte[] geoJson) throws IOException {

		// The property's value is only tested for emptiness: a non-empty
		// defaultJsonResponseContentType switches GeoJSON to text/plain, an empty one or a lookup
		// error keeps application/geo+json.
		if (geoJsonContentType == null) {
			try {
				String contentType = SiteManager.getInstance().getSystemManager().getProperties()
						.optString("defaultJsonResponseContentType");
				if (RUtil.isEmptyString(contentType)) {
					geoJsonContentType = "application/geo+json;charset=UTF-8";
				} else {
					geoJsonContentType = "text/plain;charset=UTF-8";
				}
			} catch (Exception ignore) {
				geoJsonContentType = "application/geo+json;charset=UTF-8";
			}
		}

		rreq.writeByteArrayResponse(geoJson, RUtil.toMap("Content-Type", geoJsonContentType));
	}

	public static void writeXMLResponse(RRequest rreq, byte[] xml) throws IOException {
		rreq.writeByteArrayResponse(xml, RUtil.toMap("Content-Type", "text/xml;charset=UTF-8"));
	}

	/**
	 * A null name becomes arcgis.kmz; the name is placed inside the quotes without escaping.
	 */
	public static void writeKmzResponse(RRequest rreq, byte[] kmz, String contentDispositionFileName)
			throws IOException {
		if (contentDispositionFileName == null)
			contentDispositionFileName = "arcgis.kmz";

		rreq.writeByteArrayResponse(kmz,
				RUtil.toMap("Content-Type", "application/vnd.google-earth.kmz",
						"Content-Disposition", "attachment; filename=\"" + contentDispositionFileName + "\""));
	}

	public static void writeKmzResponseFromJsp(RRequest rreq, String jsp, String contentDispositionFileName)
			throws IOException, ServletException {
		// The zip entry name follows the download name when it ends in .kmz: "roads.kmz" gives
		// "roads.kml". String.replace changes every occurrence, so "a.kmz.kmz" gives "a.kml.kml";
		// other names keep doc.kml.
		String kmlFileName = "doc.kml";
		if (contentDispositionFileName == null)
			contentDispositionFileName = "arcgis.kmz";
		else if (contentDispositionFileName.endsWith(".kmz"))
			kmlFileName = contentDispositionFileName.replace(".kmz", ".kml");

		// Headers are set before forwarding, because the JSP writes its body through the wrapper
		// created next.
		rreq.setResponseHeaders(RUtil.toMap("Content-Type",
				"application/vnd.google-earth.kmz", "Content-Disposition",
				"attachment; filename=\"" + contentDispositionFileName + "\""));

		// The JSP's output goes to this wrapper under kmlFileName, and close() runs only after
		// forward has returned.
		ZipResponseWrapper responseWrapper = new ZipResponseWrapper(rreq.getResponse(), kmlFileName);
		rreq.getRequest().getRequestDispatcher(jsp).forward(rreq.getRequest(), responseWrapper);
		responseWrapper.close();
	}

	/**
	 * Sends JSP-produced JSON as a download, defaulting the file name to arcgis.pitemx.
	 */
	public static void writePitemXResponseFromJsp(RRequest rreq, String jsp, String contentDispositionFileName)
			throws IOException, ServletException {
		if (contentDispositionFileName == null)
			contentDispositionFileName = "arcgis.pitemx";

		rreq.setResponseHeaders(RUtil.toMap("Content-Type", "application/json", "Content-Disposition",
				"attachment; filename=\"" + contentDispositionFileName + "\""));

		rreq.getRequest().getRequestDispatcher(jsp).forward(rreq.getRequest(), rreq.getResponse());
	}

	public static void writeXmlResponseFromJsp(RRequest rreq, String jsp) throws IOException, ServletException {
		rreq.setResponseHeaders(RUtil.toMap("Content-Type", "text/xml;charset=UTF-8"));

		rreq.getRequest().getRequestDispatcher(jsp).forward(rreq.getRequest(), rreq.getResponse());
	}

	public static void writeXmlResponse(RRequest rreq, byte[] content) throws IOException, ServletException {
		rreq.writeByteArrayResponse(content, RUtil.toMap("Content-Type", "text/xml;charset=UTF-8"));
	}

	/**
	 * No headers are set here; the forwarded JSP alone decides the content type.
	 */
	public static void writeJsonResponseFromJsp(RRequest rreq, String jsp) throws IOException, ServletException {
		rreq.getRequest().getRequestDispatcher(jsp).forward(rreq.getRequest(), rreq.getResponse());
	}

	/**
	 * Returns null unless all four keys exist; values are joined with their string forms, so
	 * {xmin:1,ymin:2,xmax:3,ymax:4} gives "1,2,3,4".
	 */
	public static String extentToCSV(JSONObject extent) {
		if (extent == null || !extent.has("xmin") || !extent.has("ymin") || !extent.has("xmax") || !extent.has("ymax"))
			return null;
		return extent.get("xmin") + "," + extent.get("ymin") + "," + extent.get("xmax") + "," + extent.get("ymax");
	}

	/**
	 * Writes an attachment in stages: stop on an ETag match, normalize one of three response
	 * shapes, derive the Content-Type and Content-Disposition, reject disallowed file types, then
	 * stream the bytes, the input stream or a file on disk.
	 */
	public static void attachmentResponse(RRequest rreq, AGSResponse response) throws ServletException, IOException {
		if (rreq == null || response == null)
			throw new NullPointerException("Invalid parameters");
		// A matching ETag ends the method before any body or header from this method is written.
		if (rreq.etagMatch(response.getETag())) {
			return;
		}

		byte[] content = response.getResponse();
		// Fails through the framework's invalid-URL exception when the response has neither bytes
		// nor a stream.
		rreq.throwInvalidUrlHE(content == null && response.getInputStream() == null);
		// Bytes are decoded as UTF-8 only to inspect the JSON shape; a streamed response gives an
		// empty string and falls through to the stream branch.
		String attResponse = content == null ? "" : new String(content, "UTF-8");
		// Shape one is JSON carrying a "data" array of numbers. The array is turned back into
		// bytes, attName is copied to name, the remaining fields become attachmentInfo, and both
		// response and content are replaced.
		if (attResponse.startsWith("{") && attResponse.contains("\"data\":")) {
			JSONObject jsonResponse = new JSONObject(attResponse);
			if (jsonResponse.has("data")) {
				byte[] dataBytes = convertJSONArrayToBytes((JSONArray) jsonResponse.remove("data"));
				jsonResponse.put("name", jsonResponse.getString("attName"));
				JSONObject attachmentInfo = new JSONObject();
				attachmentInfo.put("attachmentInfo", jsonResponse);
				response = AGSResponse.newInstance(dataBytes, attachmentInfo.toString());
				content = dataBytes;
			}
		} else if (attResponse.startsWith("{")
				&& (attResponse.contains("\"attachment\"") || attResponse.contains("\"Attachment\""))) {
			// Shape two is JSON that mentions attachment; the body is kept and marked as JSON
			// content.
			response.getResponseProperties().put("attachmentInfo",
					new JSONObject().put("contentType", "application/json;charset=UTF-8"));
		} else if (response.getInputStream() != null) {
			JSONObject responseProperties = response.getResponseProperties();
			if (responseProperties.has("name")) {
				responseProperties.put("attachmentInfo", new JSONObject().put("name", responseProperties.get("name")));
			}
		}

		JSONObject responseProps = response.getResponseProperties();
		String contentType = responseProps.optString("Content-Type");
		String contentDisposition = null;
		// Without attachmentInfo, no Content-Disposition is sent and no file-type check happens.
		JSONObject attachmentInfo = responseProps.optJSONObject("attachmentInfo");
		if (attachmentInfo != null) {
			String fileName = attachmentInfo.optString("name", null);
			// A missing name defaults to "file", which isValidAttachmentFile accepts without any
			// config lookup.
			fileName = fileName == null ? "file" : fileName;
			// Names with multibyte characters are URL-encoded, for example "é.png" becomes
			// "%C3%A9.png"; if encoding throws, the raw name is used.
			if (isStringMultibyte(fileName)) {
				try {
					contentDisposition = "inline; filename=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"";
				} catch (Exception ignore) {
					contentDisposition = "inline; filename=\"" + fileName + "\"";
				}
			} else
				contentDisposition = "inline; filename=\"" + fileName + "\"";

			// The response's own Content-Type wins, and attachmentInfo's contentType is used only
			// when that is empty.
			if (RUtil.isEmptyString(contentType))
				contentType = attachmentInfo.optString("contentType");
			// The lower-cased, normalized name drives the checks below and becomes the download
			// name in the htm/html/svg branch, while the default disposition keeps the original
			// case.
			fileName = StringUtil.normalize(fileName.toLowerCase(), StringUtil.LOWER);
			/*
			 * Attachments whose file type is not allowed by the service configuration are answered with 404.
			 */
			if (!isValidAttachmentFile(rreq, fileName)) {
				throw new HttpException(404, "Invalid Attachment");
			}
			/*
			 * GET /<ServiceName>/<ServiceType>/attachments/<OID> should return the content-disposition header as
			 * attachment instead of inline for the file types .htm|.html|.svg
			 */
			if (fileName.endsWith(".htm") || fileName.endsWith(".html") || fileName.endsWith(".svg")) {
				// These types are always sent as a text/plain download rather than inline.
				contentType = "text/plain";
				contentDisposition = "attachment; filename=\"" + fileName + "\"";
			}
		}

		if (RUtil.isEmptyString(contentType))
			contentType = "application/octet-stream";

		// Content type validation
		contentType = contentType.replaceAll("[\\s|\\t|\\r\\n]+", "").trim();
		// The preceding replace strips whitespace and '|' characters, so "text/ html" becomes
		// "text/html" and is caught here.
		if (contentType.matches(INVALID_CONTENT_TYPES_REGEX))
			contentType = "text/plain";

		// Content-Disposition may be null here when no attachmentInfo was present.
		Map<String, Object> headers = RUtil.toMap("Content-Type", contentType, "Content-Disposition",
				contentDisposition);

		// A returnType of "file", in any case, means the response names a file on disk through
		// outputPath instead of carrying a body.
		if (!responseProps.optString("returnType", "").matches("(?i)file")) {
			if (response.getInputStream() != null) {
				rreq.writeResponse(response.getInputStream(), headers);
			} else {
				rreq.writeByteArrayResponse(content, headers);
			}
		} else {
			JSONObject json = response.toResponseJson();
			// The path is converted to native form and streamed. The finally block schedules
			// deletion even when opening or writing the file throws.
			String outputPath = AGSOSUtil.toNativePath(json.getString("outputPath"));
			File file = new File(outputPath);
			try (FileInputStream fis = new FileInputStream(file)) {
				rreq.writeResponse(fis, headers);
			} finally {
				FileCleanupUtil.deleteFileAsync(outputPath);
			}
		}
	}

	/**
	 * Each number is narrowed to a byte as in a Java cast, so 200 becomes -56 and 255 becomes -1;
	 * the output length equals the array length.
	 */
	private static byte[] convertJSONArrayToBytes(JSONArray data) {
		byte[] bytes = new byte[data.length()];
		for (int i = 0; i < data.length(); i++) {
			Double dd = data.getDouble(i);
			bytes[i] = dd.byteValue();
		}
		return bytes;
	}

	// Based on the byte length and character length comparison.
	public static boolean isStringMultibyte(String str) {
		if (RUtil.isEmptyString(str))
			return false;
		try {
			// Byte and char counts differ whenever any character needs more than one UTF-8 byte:
			// "abc" gives 3 and 3, so false; "é" gives 2 and 1, so true.
			return (str.getBytes("UTF-8").length != str.length());
		} catch (Exception e) {
			// ignore;
		}
		return false;
	}

	/**
	 * Renames the layer breadcrumb stored under ClientRequestParser.LAYER_BREADCRUMB and returns
	 * it; a null name leaves it as is, and the result is null when none is stored.
	 */
	public static Breadcrumb setLayerBreadcrumbName(RRequest rreq, String layerName) {
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		if (layerName != null && layerBreadcrumb != null) {
			layerBreadcrumb.setName(layerName);
		}
		return layerBreadcrumb;

	}

	/**
	 * The capability is placed inside ".*...*" as a regex fragment, so this is a case-insensitive
	 * substring test: "query" matches "Map,Query,Data", and an empty capability matches anything.
	 */
	public static boolean supportsCapability(String capability, String serviceName, String serviceType) {
		if (capability == null || serviceName == null || serviceType == null)
			return false;

		String extensionType = null;
		// Only these three types are read as MapServer extensions here, while
		// isExtensionServiceType also includes TopographicProductionServer.
		if (serviceType != null
				&& (serviceType.matches("(?i)FeatureServer")
						|| serviceType.matches("(?i)NAServer")
						|| serviceType.matches("(?i)MobileServer"))) {
			extensionType = serviceType;
			serviceType = "MapServer";
		}

		JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType,
				extensionType);
		// optString returns "" for a missing key, so a config without capabilities fails for any
		// non-empty capability.
		String capabilities = serviceConfig.optString("capabilities");

		return (capabilities != null && capabilities.matches("(?i).*" + capability + ".*"));

	}

	/**
	 * An ImageServer needs an edit capability; a FeatureServer extension needs isExtensionEnabled
	 * (true when absent) plus upload or sync; every other type needs upload or sync alone.
	 */
	public static boolean supportsUploadsCapability(String serviceName, String serviceType) {
		String extensionType = null;
		if (isExtensionServiceType(serviceType)) { // Extension folder check
			extensionType = serviceType;
			serviceType = "MapServer";
		}
		JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType,
				extensionType);
		String capabilities = serviceConfig.optString("capabilities");

		if (serviceType != null && serviceType.matches("(?i)ImageServer")) {
			return (capabilities != null && capabilities.matches("(?i).*edit.*"));
		} else if ("FeatureServer".equalsIgnoreCase(extensionType)) {
			boolean isExtensionEnabled = serviceConfig.optBoolean("isExtensionEnabled", true);
			return (isExtensionEnabled && capabilities != null
							&& capabilities.matches("(?i).*(upload|sync).*"));
		}
		return (capabilities != null && capabilities.matches("(?i).*(upload|sync).*"));
	}

	/**
	 * An upload is allowed only when both the file-type and file-size rules pass against the same
	 * service config.
	 */
	public static boolean shouldAllowUpload(String fileName, long fileSize, String serviceName, String serviceType) {
		String extensionType = null;
		if (isExtensionServiceType(serviceType)) { // Extension folder check
			extensionType = serviceType;
			serviceType = "MapServer";
		}
		JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType,
				extensionType);
		return (shouldAllowUploadByFileType(fileName, serviceConfig) && shouldAllowUploadByFileSize(fileSize,
				serviceConfig));
	}

	/**
	 * A limit of -1 or a missing one means no limit, and zero-byte files always pass. Integer
	 * division compares whole megabytes: with a limit of 10, 10485759 bytes gives 9 and passes,
	 * while 10485760 gives 10 and is rejected.
	 */
	public static boolean shouldAllowUploadByFileSize(long fileSize, JSONObject serviceConfig) {
		long maxUploadFileSize = serviceConfig.optLong("maxUploadFileSize", -1);
		if (maxUploadFileSize != -1 && fileSize != 0 && fileSize / MB_CONST >= maxUploadFileSize) {
			return false;
		}
		return true;
	}

	public static boolean shouldAllowUploadByFileType(String fileName, JSONObject serviceConfig) {
		if (serviceConfig != null) {
				// The allowed list is built by splitting on commas, trimming and dropping blanks,
				// so " jpg, png ,," gives [jpg, png]; an empty list or an empty file name allows
				// the upload.
				List<String> allowedUploadFileTypes = Arrays.stream(serviceConfig.optString("allowedUploadFileTypes")
																		 .split(","))
																		 .map(String::trim)
																		 .filter(s -> !s.isEmpty())
																		 .collect(Collectors.toList());
			if (!RUtil.isEmptyString(fileName) && !RUtil.isEmptyCollection(allowedUploadFileTypes)) {

				// Take the text after the last '.' of the fileName, cut at the first ',' if any
				String fileExtension = fileName.lastIndexOf(".") > -1 ? fileName.substring(fileName.lastIndexOf(".")+1) : null;

				if (!RUtil.isEmptyString(fileExtension)) {
					fileExtension = fileExtension.split(",")[0];
				}

				// Only the extension is lower-cased, so list entries match only if written in
				// lower case. With [pdf], "report.PDF" passes, while "archive" (no dot) and
				// "name." (empty extension) are rejected.
				return (!RUtil.isEmptyString(fileExtension)
								&& allowedUploadFileTypes.contains(StringUtil.normalize(fileExtension, StringUtil.LOWER)));
			}
		}
		return true;
	}

	/**
	 * Empty names and the "file" placeholder pass at once. Any failure in the config lookup keeps
	 * the true default, so the attachment is served.
	 */
	public static boolean isValidAttachmentFile(RRequest rreq, String filename) {
		boolean isValid = true;
		if (RUtil.isEmptyString(filename) || filename.equalsIgnoreCase("file"))
			return isValid;
		String serviceName = rreq.getNamedToken("serviceName");
		String serviceType = rreq.getNamedToken("serviceType");
		String extensionType = null;
		if (isExtensionServiceType(serviceType)) { // Extension folder check
			extensionType = serviceType;
			serviceType = "MapServer";
		}
		try {
			JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType,
					extensionType);
			// A top-level disableXSSFiltering takes precedence over the one inside "config"; when
			// filtering is disabled, the file type is not checked at all.
			boolean disableXSSFiltering = false;
			if (serviceConfig != null) {
				if (serviceConfig.has("disableXSSFiltering")) {
					disableXSSFiltering = serviceConfig.optBoolean("disableXSSFiltering", false);
				} else {
					JSONObject config = serviceConfig.optJSONObject("config");
					if (config != null && config.has("disableXSSFiltering")) {
						disableXSSFiltering = config.optBoolean("disableXSSFiltering", false);
					}
				}
				if (!disableXSSFiltering)
					isValid = shouldAllowUploadByFileType(filename, serviceConfig);
			}
		} catch (Exception ignored) {
		}
		return isValid;
	}

	/**
	 * Only MapServer, FeatureServer or the type registered for the "ESRI.ADService" CLSID can
	 * report static data; any exception is logged and gives false.
	 */
	public static boolean hasStaticData(String serviceName, String serviceType) {
		try {
			String AnalyticQueryServer = TypeManager.getTypeManager().getServiceTypeByCLSID("ESRI.ADService");
			if (serviceName == null || serviceType == null
					|| !serviceType.matches("(?i)MapServer|FeatureServer|" + AnalyticQueryServer)) {
				return false;
			}

			if (serviceType.matches("(?i)MapServer")) {
				MapServiceClient msclient = new MapServiceClient(serviceName);
				return msclient.hasStaticData();
			} else if (serviceType.matches("(?i)FeatureServer")) {
				FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
				return fsclient.hasStaticData();
			} else if (serviceType.matches("(?i)" + AnalyticQueryServer)) {
				AnalyticQueryServiceClient adsclient = new AnalyticQueryServiceClient(serviceName);
				return adsclient.hasStaticData();
			}
		} catch (Exception e) {
			RUtil.logger().warning(
					"Error in checking static data for service: " + serviceName + "/" + serviceType + " - " + e
							.getMessage());
		}

		return false;
	}

	/**
	 * Only MapServer services supply a static ETag, and every other type gives null, which makes
	 * staticETagMatch return false.
	 */
	private static String getStaticDataETagValue(String serviceName, String serviceType) {
		if (serviceType != null && serviceType.matches("(?i)MapServer")) {

			MapServiceClient msclient = new MapServiceClient(serviceName);
			return msclient.getStaticServiceETag();
		} else {
			return null;
		}
	}

	/**
	 * Case-insensitive whole-string test against four types; callers then read such services
	 * through MapServer with this type as the extension.
	 */
	public static boolean isExtensionServiceType(String serviceType) {
		if (serviceType != null && (serviceType.matches("(?i)FeatureServer")
				|| serviceType.matches("(?i)NAServer")
				|| serviceType.matches("(?i)MobileServer")
				|| serviceType.matches("(?i)TopographicProductionServer"))) {
			return true;
		}
		return false;
	}

	/**
	 * Uses a containment test, not equality, so a quoted client ETag such as "\"abc\"" still
	 * matches a static ETag of abc.
	 */
	public static boolean staticETagMatch(String serviceName, String serviceType, String etag) {
		if (!RUtil.isEmptyString(etag)) {

			String sEtag = getStaticDataETagValue(serviceName, serviceType);

			if (sEtag == null) {
				return false;
			}

			if (etag.indexOf(sEtag) > -1)
				return true;
		}
		return false;
	}

	/**
	 * Returns true when wkid lies within any inclusive [low, high] pair of the table. The pairs
	 * are not sorted, so every pair is scanned: 4326 falls in {4322, 4326}, while 4327 falls in
	 * none.
	 */
	public static boolean shouldSwapAxis(long wkid) {
		int ranges[][] = new int[][] { { 3819, 3819 }, { 3821, 3824 }, { 3889, 3889 }, { 3906, 3906 }, { 4001, 4025 },
				{ 4027, 4036 }, { 4039, 4047 }, { 4052, 4055 }, { 4074, 4075 }, { 4080, 4081 }, { 4120, 4176 },
				{ 4178, 4185 }, { 4188, 4216 }, { 4218, 4289 }, { 4291, 4304 }, { 4306, 4319 }, { 4322, 4326 },
				{ 4463, 4463 }, { 4470, 4470 }, { 4475, 4475 }, { 4483, 4483 }, { 4490, 4490 }, { 4555, 4558 },
				{ 4600, 4646 }, { 4657, 4765 }, { 4801, 4811 }, { 4813, 4821 }, { 4823, 4824 }, { 4901, 4904 },
				{ 5013, 5013 }, { 5132, 5132 }, { 5228, 5229 }, { 5233, 5233 }, { 5246, 5246 }, { 5252, 5252 },
				{ 5264, 5264 }, { 5324, 5340 }, { 5354, 5354 }, { 5360, 5360 }, { 5365, 5365 }, { 5370, 5373 },
				{ 5381, 5381 }, { 5393, 5393 }, { 5451, 5451 }, { 5464, 5464 }, { 5467, 5467 }, { 5489, 5489 },
				{ 5524, 5524 }, { 5527, 5527 }, { 5546, 5546 }, { 2044, 2045 }, { 2081, 2083 }, { 2085, 2086 },
				{ 2093, 2093 }, { 2096, 2098 }, { 2105, 2132 }, { 2169, 2170 }, { 2176, 2180 }, { 2193, 2193 },
				{ 2200, 2200 }, { 2206, 2212 }, { 2319, 2319 }, { 2320, 2462 }, { 2523, 2549 }, { 2551, 2735 },
				{ 2738, 2758 }, { 2935, 2941 }, { 2953, 2953 }, { 3006, 3030 }, { 3034, 3035 }, { 3038, 3051 },
				{ 3058, 3059 }, { 3068, 3068 }, { 3114, 3118 }, { 3126, 3138 }, { 3150, 3151 }, { 3300, 3301 },
				{ 3328, 3335 }, { 3346, 3346 }, { 3350, 3352 }, { 3366, 3366 }, { 3389, 3390 }, { 3416, 3417 },
				{ 3833, 3841 }, { 3844, 3850 }, { 3854, 3854 }, { 3873, 3885 }, { 3907, 3910 }, { 4026, 4026 },
				{ 4037, 4038 }, { 4417, 4417 }, { 4434, 4434 }, { 4491, 4554 }, { 4839, 4839 }, { 5048, 5048 },
				{ 5105, 5130 }, { 5253, 5259 }, { 5269, 5275 }, { 5343, 5349 }, { 5479, 5482 }, { 5518, 5519 },
				{ 5520, 5520 }, { 20004, 20032 }, { 20064, 20092 }, { 21413, 21423 }, { 21473, 21483 },
				{ 21896, 21899 }, { 22171, 22177 }, { 22181, 22187 }, { 22191, 22197 }, { 25884, 25884 },
				{ 27205, 27232 }, { 27391, 27398 }, { 27492, 27492 }, { 28402, 28432 }, { 28462, 28492 },
				{ 30161, 30179 }, { 30800, 30800 }, { 31251, 31259 }, { 31275, 31279 }, { 31281, 31290 },
				{ 31466, 31700 } };
		long count = ranges.length;
		for (int i = 0; i < count; i++) {
			if (wkid >= ranges[i][0] && wkid <= ranges[i][1])
				return true;
		}
		return false;

	}

	/**
	 * Resolves extension types to their MapServer, as the upload and attachment checks do, before
	 * asking the connector for the config.
	 */
	public static JSONObject getServiceConfig(String serviceName, String serviceType) {
		String extensionType = null;
		if (isExtensionServiceType(serviceType)) { // Extension folder check
			extensionType = serviceType;
			serviceType = "MapServer";
		}
		return AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType,
				extensionType);
	}

	/*
	 * Method to check whether the user is present in the request or not
	 */
	public static boolean isUserPresentInRequest(RRequest rreq) {
		// A user counts as present only when UserRoles is stored and its user name is non-empty.
		UserRoles userRoles = (UserRoles) rreq.get(USER_ROLES);
		if (userRoles == null || RUtil.isEmptyString(userRoles.getUserName())) {
			return false;
		}
		return true;
	}

	/**
	 * Projects an extent to outSpatialReference, or to 4326 when it is -1. The extent is returned
	 * unchanged when its wkid already matches, null when it has neither a wkid nor a wkt, clamped
	 * to the source horizon, and retried shrunk when projection yields NaN.
	 */
	public static JSONObject reProject(RRequest rreq, JSONObject extent, int outSpatialReference) {
		try {
			if (extent == null)
				return null;
			JSONObject sp = null;
			int wkid = -1;
			String wkt = null;

			int outSR = (outSpatialReference != -1 ? outSpatialReference : 4326);
			if (extent != null) {
				sp = extent.optJSONObject("spatialReference");
				if (sp != null) {
					// A positive wkid takes precedence over a wkt, and a wkid of zero or below
					// counts as absent.
					if (sp.optInt("wkid") > 0) {
						wkid = sp.optInt("wkid");
					} else if (!RUtil.isEmptyString(sp.optString("wkt"))) {
						wkt = sp.optString("wkt");
					}
				}
			}

			// Only the wkid is compared, so an extent described by wkt alone is always projected.
			if (outSR == wkid)
				return extent;

			if (wkid == -1 && wkt == null)
				return null;

			double initXMin = extent.optDouble("xmin");
			double initYMin = extent.optDouble("ymin");
			double initXMax = extent.optDouble("xmax");
			double initYMax = extent.optDouble("ymax");

			// When a four-value horizon exists, each bound is clamped inward: a horizon xmin of
			// -10 turns an extent xmin of -12 into -10.
			double horizonExt[] = SRTransformations.getHorizon(wkid);
			double[] initExt = { initXMin, initYMin, initXMax, initYMax };
			if (horizonExt != null && horizonExt.length == 4) {
				initExt[0] = (initXMin < horizonExt[0] ? horizonExt[0] : initXMin);
				initExt[1] = (initYMin < horizonExt[1] ? horizonExt[1] : initYMin);
				initExt[2] = (initXMax > horizonExt[2] ? horizonExt[2] : initXMax);
				initExt[3] = (initYMax > horizonExt[3] ? horizonExt[3] : initYMax);
			}

			if (wkid != -1) {
				// Results are read back from initExt afterwards, so the projection writes into
				// that same array.
				SRTransformations.project(initExt, 2, wkid, outSR);
			} else if (wkt != null) {
				SRTransformations.project(initExt, 2, wkt, outSR);
			}

			// retry with the extent shrunk by 15% on each side
			if (Double.isNaN(initExt[0]) || Double.isNaN(initExt[1]) || Double.isNaN(initExt[2])
					|| Double.isNaN(initExt[3])) {
				// The shrink uses the original unclamped bounds: xmin 0 and xmax 100 give xTol 15
				// and a retry range of 15 to 85.
				double xTol = (initXMax - initXMin) * 15 / 100;
				double yTol = (initYMax - initYMin) * 15 / 100;
				initExt[0] = initXMin + xTol;
				initExt[1] = initYMin + yTol;
				initExt[2] = initXMax - xTol;
				initExt[3] = initYMax - yTol;

				if (wkid != -1) {
					SRTransformations.project(initExt, 2, wkid, outSR);
				} else if (wkt != null) {
					SRTransformations.project(initExt, 2, wkt, outSR);
				}
			}

			// If the retry still yields NaN, the original extent is returned in its own spatial
			// reference, so callers may get an unprojected extent.
			if (Double.isNaN(initExt[0]) || Double.isNaN(initExt[1]) || Double.isNaN(initExt[2])
					|| Double.isNaN(initExt[3])) {
				return extent;
			}

			JSONObject initExtent = new JSONObject();
			initExtent.put("xmin", initExt[0]);
			initExtent.put("ymin", initExt[1]);
			initExtent.put("xmax", initExt[2]);
			initExtent.put("ymax", initExt[3]);
			JSONObject spatialRef = new JSONObject();
			spatialRef.put("wkid", outSR);
			initExtent.put("spatialReference", spatialRef);

			return initExtent;
		} catch (JSONException ignore) {

		}

		return null;
	}

	/**
	 * Returns the extent covering both given extents.
	 *
	 * @param curExtent
	 * @param extent
	 * @return JSONObject
	 */
	public static JSONObject getUnionExtent(JSONObject curExtent, JSONObject extent) {
		// A null input returns the other one. Missing keys read as NaN and spread NaN through min
		// and max, and no spatialReference is copied: {0,0,10,10} with {5,-5,20,5} gives
		// {0,-5,20,10}.
		JSONObject newExtent;

		try {
			if (curExtent == null) {
				return extent;
			}

			if (extent == null) {
				return curExtent;
			}

			newExtent = new JSONObject();
			newExtent.put("xmin", Math.min(curExtent.optDouble("xmin"), extent.optDouble("xmin")));
			newExtent.put("ymin", Math.min(curExtent.optDouble("ymin"), extent.optDouble("ymin")));
			newExtent.put("xmax", Math.max(curExtent.optDouble("xmax"), extent.optDouble("xmax")));
			newExtent.put("ymax", Math.max(curExtent.optDouble("ymax"), extent.optDouble("ymax")));
		} catch (JSONException e) {
			return curExtent;
		}

		return newExtent;
	}

	/**
	 * Returns the default extent projected to the given spatial reference.
	 *
	 * @param outSpatialReference
	 * @return JSONObject
	 */
	public static JSONObject getDefaultExtent(int outSpatialReference) {
		// A fixed extent in wkid 4326 is passed to reProject; an argument of -1 or 4326 returns it
		// unprojected.
		JSONObject defaultExtent = null;
		JSONObject newExtent;

		try {
			defaultExtent = new JSONObject();
			defaultExtent.put("xmin", -120.53020709870626);
			defaultExtent.put("ymin", -18.471925275660684);
			defaultExtent.put("xmax", 120.35704494206294);
			defaultExtent.put("ymax", 64.90814663394004);
			JSONObject spatialRef = new JSONObject();
			spatialRef.put("wkid", 4326);
			defaultExtent.put("spatialReference", spatialRef);
			newExtent = reProject(null, defaultExtent, outSpatialReference);
		} catch (JSONException e) {
			return null;
		}

		return newExtent;
	}

	/**
	 * Returns null, not an empty collection, for an empty key or an empty or null array; null
	 * elements add null, and every other element must be a JSON object holding the key.
	 */
	public static Collection<String> jsonArrayToCollectionFromKeyName(JSONArray array, String key) {
		if (RUtil.isEmptyString(key))
			return null;

		Collection<String> collection = new ArrayList<String>();
		int len = (array == null ? 0 : array.length());
		if (len == 0) {
			return null;
		}
		for (int i = 0; i < len; i++) {
			// getString throws JSONException when an element lacks the key, which ends the whole
			// conversion.
			String keyValue = (array.opt(i) != null ? ((JSONObject) array.opt(i)).getString(key) : null);
			collection.add(keyValue);
		}
		return collection;
	}

	/**
	 * Reads maxLodPixels from the KmlServer extension of a MapServer; -1 means unset, for other
	 * types too.
	 */
	public static int getMaxLodPixels(String serviceName, String serviceType) {
		if (serviceName == null || serviceType == null)
			return -1;
		if (serviceType.matches("(?i)MapServer")) {
			JSONObject jsonObj = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType,
					"KmlServer");
			if (jsonObj != null)
				return jsonObj.optInt("maxLodPixels", -1);
		} else {
			return -1;
		}
		return -1;
	}

	/**
	 * Same lookup as getMaxLodPixels, but the fallback in every case is 128.
	 */
	public static int getMinLodPixels(String serviceName, String serviceType) {
		if (serviceName == null || serviceType == null)
			return 128; /* Default value of minLod */
		if (serviceType.matches("(?i)MapServer")) {
			JSONObject jsonObj = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType,
					"KmlServer");
			if (jsonObj != null)
				return jsonObj.optInt("minLodPixels", 128);
		} else {
			return 128;
		}
		return 128;
	}

	/**
	 * Matches cacheDir exactly against the registered cache directory paths. A local-directory
	 * entry returns its local path even when that path is missing (logging it); a non-local match,
	 * no match or an AdminException gives null.
	 */
	public static String getLocalCachePath(String cacheDir) {
		if (cacheDir == null)
			return null;
		try {
			ServerDirectory[] serverCacheDirectories = SiteManager.getInstance().getConfigStore()
					.getAllServerDirs(ServerDirectoryType.CACHE);
			for (ServerDirectory sd : serverCacheDirectories) {
				if (sd.getDirectoryPath().equals(cacheDir)) {
					// Returns at the first matching entry, so later entries with the same path are
					// never checked.
					if (sd.isUseLocalDir()) {
						if (new File(sd.getLocalDirPath()).exists()) {
							return sd.getLocalDirPath();
						} else {
							String message = "9032$ERROR_LOCAL_CACHE_DIR_NOT_FOUND";
							ClientUtil.logger().log(Level.SEVERE, message, sd.getLocalDirPath());
							return sd.getLocalDirPath();
						}
					} else {
						return null;
					}

				}
			}
		} catch (AdminException e) {
			ClientUtil.logger().log(Level.SEVERE, "Exception in getting local chache directory ", e);
		}
		return null;
	}

	/**
	 * In the portal tier with a token, asks the admin client whether this token can PUBLISH the
	 * service. Owners gain an "owner" role, everyone else loses "admin" and "org_admin", and the
	 * stored UserRoles is updated either way.
	 */
	public static void verifyAndAddOwnerRole(RRequest rreq) {
		try {
			if (isPortalAuthenticationTier) {
				Map<String, String> requestProperties = (Map<String, String>) rreq.getRequest()
						.getAttribute("requestProperties");
				String token = (requestProperties != null && requestProperties.containsKey("token")
						? requestProperties.get("token") : null);
				// only retrieve the portal 'token' if it's not null or empty string
				if (!RUtil.isEmptyString(token)) {
					String folderName = rreq.getNamedToken("folderName");
					String serviceName = rreq.getNamedToken("serviceName");
					String serviceType = rreq.getNamedToken("serviceType");
					// The token is part of the key, so ownership is cached per user; a null folder
					// makes the key start with "null_".
					String cacheKey = folderName + "_" + serviceName + "_" + serviceType + "_" + token;
					Boolean isOwnedService = ((getCacheForOwnedService().get(cacheKey) != null)
							? (Boolean) getCacheForOwnedService().get(cacheKey) : null);

					if (isOwnedService == null) {
						// extension services are looked up through their MapServer
						if (serviceType != null && isRootExtensionServer(serviceType)) {
							serviceType = "MapServer";
						} else if (serviceType != null && isGeoenrichmentServer(serviceType)) {
							serviceType = getGeoenrichmentServerType();
						}
						// The service name passes through getTrueServiceName, and the type is
						// already mapped to MapServer or the GeoEnrichment type, before the
						// federated lookup.
						Service ownedService = getAdminClient()
								.getServiceInFederatedMode(folderName,
										ClientUtil.getTrueServiceName(serviceName), serviceType,
										Privilege.PUBLISH, requestProperties, true);
						if (ownedService != null) {
							getCacheForOwnedService().add(cacheKey, true);
							isOwnedService = true;
						} else {
							getCacheForOwnedService().add(cacheKey, false);
							isOwnedService = false;
						}
					}

					// Both branches copy the roles into a mutable list before changing them,
					// because Arrays.asList views cannot grow.
					if (isOwnedService == true) {
						// get the user roles
						UserRoles userRoles = (UserRoles) rreq
								.get(ClientAppUtil.USER_ROLES);
						List<String> rolesAsList = null;
						if (userRoles != null && userRoles.getRoles() != null) {
							rolesAsList = new ArrayList<>(Arrays.asList(userRoles.getRoles()));
						} else {
							rolesAsList = new ArrayList<>();
						}
						rolesAsList.add("owner");
						userRoles.setRoles(rolesAsList.toArray(new String[0]));
						// set the user roles with current username now
						rreq.set(ClientAppUtil.USER_ROLES, userRoles);
					} else {
						// get the user roles
						UserRoles userRoles = (UserRoles) rreq
								.get(ClientAppUtil.USER_ROLES);
						List<String> rolesAsList = null;
						if (userRoles != null && userRoles.getRoles() != null) {
							rolesAsList = new ArrayList<>(Arrays.asList(userRoles.getRoles()));
						} else {
							rolesAsList = new ArrayList<>();
						}
						// List.remove(Object) drops only the first occurrence of each name.
						rolesAsList.remove("admin");
						rolesAsList.remove("org_admin");
						userRoles.setRoles(rolesAsList.toArray(new String[0]));
						// set the user roles with current username now
						rreq.set(ClientAppUtil.USER_ROLES, userRoles);
					}
				}
			}
		} catch (Exception e) {
			// On failure the warning is logged unless the token validates as a site administrator
			// token.
			Map<String, String> requestProperties = (Map<String, String>) rreq.getRequest()
					.getAttribute("requestProperties");
			String token = (requestProperties != null && requestProperties.containsKey("token")
					? requestProperties.get("token") : null);
			String referer = requestProperties.get("referer");
			if (getAdminClient() == null || !getAdminClient().validateSiteAdminToken(token, referer))
				ClientUtil.logger().log(Level.WARNING, "Exception in setting 'ownership' role ", e);
		}

	}


	/**
	 * Writes a privileges JSON array string into the requestProperties map under USER_PRIVILEGES;
	 * createAGSInput later reads that same map, so this call has to happen first for the
	 * privileges to be sent.
	 */
	public static void setPortalUserPrivileges(RRequest rreq) {
		try {
			if (isPortalAuthenticationTier) {
				Map<String, String> requestProperties = (Map<String, String>) rreq.getRequest()
						.getAttribute("requestProperties");
				String token = (requestProperties != null && requestProperties.containsKey("token")
						? requestProperties.get("token") : null);
				String referer = (requestProperties != null && requestProperties.containsKey("referer")
						? requestProperties.get("referer") : null);
				String privileges = null;
				// only retrieve the portal 'token' if it's not null or empty string
				if (!RUtil.isEmptyString(token)) {
					String folderName = rreq.getNamedToken("folderName");
					String serviceName = rreq.getNamedToken("serviceName");
					String serviceType = rreq.getNamedToken("serviceType");
					// The "_privileges_" segment keeps these keys apart from ownership keys built
					// from the same parts.
					String cacheKey = folderName + "_" + serviceName + "_" + serviceType + "_privileges_" + token;
					privileges = (String) getCacheForUserPrivileges().get(cacheKey);
					JSONArray jsonArray = null;
					if (privileges == null) {
						// If the portal call fails, privileges are computed from an empty list
						// instead of aborting.
						try {
							jsonArray = RUtil.convertArcgisJSONArrayToOrgJSONArray(
									getAdminClient().getPortalUserPrivileges(token, referer));
						} catch (AdminClientException e) {
							ClientUtil.logger().log(Level.FINEST, "Exception in get portal user privileges ", e);
							jsonArray = new JSONArray();
						}
						// Keeps only feature, license, geocode, network-analysis,
						// knowledge-publish and limit-logging entries, stripping the license
						// prefix.
						JSONArray allPrivileges = getAllServerRolePrivileges(jsonArray);
						if (allPrivileges == null || allPrivileges.length() == 0) {
							allPrivileges = new JSONArray();
						}

						/*
						 * Without any feature privilege, grant 'features:user:edit' when the service is accessible
						 */
						JSONArray fsPrivileges = getAllFSServerRolePrivileges(jsonArray);
						// The extra service lookup runs only when no non-Indoors feature privilege
						// exists; finding the service adds "features:user:edit".
						if (fsPrivileges == null || fsPrivileges.length() == 0) {
							// extension services are looked up through their MapServer
							if (serviceType != null && isRootExtensionServer(serviceType)) {
								serviceType = "MapServer";
							} else if (serviceType != null && isGeoenrichmentServer(serviceType)) {
								serviceType = getGeoenrichmentServerType();
							}
							Service s = getAdminClient().getServiceInFederatedMode(folderName,
									ClientUtil.getTrueServiceName(serviceName), serviceType,
									null, null, false);
							if (s != null) {
								allPrivileges.put("features:user:edit");
							}
						}
						// allPrivileges is never null at this point, and caching its string lets
						// later requests with the same token skip the portal call.
						privileges = (allPrivileges != null ? allPrivileges.toString() : null);
						getCacheForUserPrivileges().add(cacheKey, privileges); // add it to cache for not going to portal
																									 // for 'getPortalUserPrivileges' api again
					}
					if(privileges != null) {
						requestProperties.put(ClientAppUtil.USER_PRIVILEGES, privileges);
					}
				} else {
					// Without a token, the request properties always receive a single
					// "features:user:edit" privilege.
					JSONArray jsonArray = new JSONArray();
					jsonArray.put("features:user:edit");
					privileges = jsonArray.toString();
					requestProperties.put(ClientAppUtil.USER_PRIVILEGES, privileges);
				}
			}
		} catch (Exception e) {
			ClientUtil.logger().log(Level.WARNING, "Exception in get user privileges ", e);
		}
	}

	/**
	 * The enum name() is what createAGSInput sends as "securityProvider".
	 */
	public enum SecurityProvider {
		portal, online, standalone;
	}

	/**
	 * Branch order matters: a license-prefixed entry that also contains "features" is kept whole
	 * by the first test, while "userLicenseTypeExtension:abc" becomes "abc".
	 */
	private static JSONArray getAllServerRolePrivileges(JSONArray privileges) {
		if (privileges == null)
			return null;
		JSONArray array = new JSONArray();
		for (int i = 0; i < privileges.length(); i++) {
			String privilege = privileges.getString(i);
			if (privilege != null) {
				if (privilege.contains(ClientAppUtil.FEATURE_PRIVILEGE)
						|| privilege.contains(ClientAppUtil.LTS_FEATURE_PRIVILEGE)) {
					array.put(privilege);
				} else if (privilege.startsWith(ClientAppUtil.USER_LICENSE_PRIVILEGE)) {
					String licensePriv = privilege
							.substring(ClientAppUtil.USER_LICENSE_PRIVILEGE.length());
					array.put(licensePriv);
				} else if (privilege.contains(ClientAppUtil.USER_GEOCODE_PRIVILEGE)
						|| privilege.contains(ClientAppUtil.USER_NA_PRIVILEGE)) {
					array.put(privilege);
				} else if (privilege.contains(ClientAppUtil.KNOWLEDGE_PUBLISH_PRIVILEGE)) {
					array.put(privilege);
				} else if (privilege.contains(ClientAppUtil.ORG_LIMIT_LOGGING)) {
					array.put(privilege);
				}
			}
		}
		return array;
	}


	/**
	 * Keeps entries containing "features" but not the case-sensitive "Indoors";
	 * setPortalUserPrivileges uses the result only to test for emptiness.
	 */
	private static JSONArray getAllFSServerRolePrivileges(JSONArray privileges) {
		if (privileges == null)
			return null;
		JSONArray array = new JSONArray();
		for (int i = 0; i < privileges.length(); i++) {
			String privilege = privileges.getString(i);
			if (privilege != null) {
				if (privilege.contains(ClientAppUtil.FEATURE_PRIVILEGE)
						&& !privilege.contains(ClientAppUtil.FEATURE_INDOORS_PRIVILEGE)) {
					array.put(privilege);
				}
			}
		}
		return array;
	}

	/**
	 * Starts as standalone, becomes portal in the portal tier, and becomes online when the user
	 * store is a portal identity store in license mode; an exception keeps whatever value was
	 * reached.
	 */
	public static SecurityProvider getSecurityProvider() {
		SecurityProvider provider = SecurityProvider.standalone;
		try {
			if (SecurityFactory.getSecurityConfig().getAuthTier() == AuthenticationTier.ARCGIS_PORTAL) {
				provider = SecurityProvider.portal;
			}
			SiteManager siteMgr = SiteManager.getInstance();
			SiteSecurityManager securityMgr = siteMgr.getSecurityManager();
			UserStore userStore = securityMgr.getUserStore();
			if (userStore != null && userStore instanceof ArcGISPortalIdentityStore) {
				ArcGISPortalIdentityStore identityStore = (ArcGISPortalIdentityStore) userStore;
				ArcGISPortalMode portalMode = identityStore.getPortalMode();
				// This check runs after the tier test, so license mode overrides portal.
				if (portalMode == ArcGISPortalMode.ARCGIS_PORTAL_LICENSE) {
					provider = SecurityProvider.online;
				}
			}
		} catch (Exception e) {
		}

		return provider;
	}

	/**
	 * Returns null when the properties are missing or any lookup throws.
	 */
	public static String getServerSystemProperty(String propName) {
		try {
			SystemManager systemManager = SiteManager.getInstance().getSystemManager();
			SystemProperties props = systemManager.getProperties();
			if (props == null)
				return null;
			return props.optString(propName);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Retrieves the portal account information from arcgis-portal auth tier
	 *
	 */
	public static JSONObject getPortalAccountInfo(RRequest rreq) {
		// Returns null unless the auth mode is ARCGIS_PORTAL_TOKEN and a portal client exists; any
		// exception also gives null.
		JSONObject jsonObject = null;
		try {
			Map<String, String> requestProperties = (Map<String, String>) rreq.getRequest()
					.getAttribute("requestProperties");
			String token = (requestProperties != null && requestProperties.containsKey("token")
					? requestProperties.get("token") : null);
			String referer = (requestProperties != null && requestProperties.containsKey("referer")
					? requestProperties.get("referer") : null);

			SecurityConfig securityConfig = SecurityFactory.getSecurityConfig();
			if (securityConfig.getAuthMode() != AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
				return null;
			}

			ArcGISPortal portalClient = ArcGISPortal.getArcGISPortal(securityConfig);
			if (portalClient == null) {
				return null;
			}

			jsonObject = RUtil.convertArcgisJSONToOrgJSON(portalClient.getAccountInfo(token, referer));
		} catch (Exception e) {
		}
		return jsonObject;
	}

	/**
	 * Retrieves the portal account default metadata format (currently, the first one in the list is the default one)
	 */
	public static String getPortalAccountDefaultMetadataFormat(RRequest rreq) {
		// The format is cached under one fixed key, not per token, so the first caller's result
		// serves every user until expiry. The fallback "default" is cached as well.
		String format = null;
		JSONObject jsonObject = null;
		String cacheKey = "portal_metadata_format";
		format = (String) cacheForPortalInfo.get(cacheKey);
		if (format == null) {
			format = "default";
			try {
				jsonObject = getPortalAccountInfo(rreq);
				if (jsonObject != null && jsonObject.has("metadataFormats")) {
					JSONArray metadataFormats = jsonObject.optJSONArray("metadataFormats");
					if (metadataFormats != null && metadataFormats.length() > 0) {
						format = metadataFormats.getString(0);
					}
				}
			} catch (Exception e) {
			}

			cacheForPortalInfo.add(cacheKey, format);
		}
		return format;
	}

	/**
	 * Find whether the existing service is a root extension server
	 *
	 * @param serviceExtnType
	 * @return boolean
	 */
	public static boolean isRootExtensionServer(String serviceExtnType) {
		// Whole-string, case-insensitive match against EXT_SERVER_REGEX; a null type gives false.
		if (serviceExtnType == null) {
			return false;
		}

		if (EXT_SERVER_REGEX.matcher(serviceExtnType).matches()) {
			return true;
		}
		return false;
	}

	public static boolean isGeoenrichmentServer(String serviceExtnType) {
		// Case-insensitive whole-string test, so "GEOENRICHMENTSERVER" matches.
		return serviceExtnType.matches("(?i)GeoenrichmentServer");
	}

	public static String getGeoenrichmentServerType() {
		// With the classic GeoEnrichment install, the service is looked up as a MapServer.
		if (GeoEnrichmentVersionProvider.isClassicGeoEnrichmentInstalled()) {
			return "MapServer";
		}
		return "GeoEnrichmentServer";
	}

	public static boolean isEditingAllowedForServer() {
		// Editing stays allowed unless the site mode forbids it; lookup errors leave it true, and
		// the flag is stored as "true" or "false" text and parsed back with Boolean.parseBoolean.
		boolean allowEdits = true;
		String cacheKey = "server_site_mode_allow_edits";
		String allowEditsStr = (String) cacheForServerInfo.get(cacheKey);
		if (allowEditsStr == null) {
			try {
				SiteMode siteMode = SiteManager.getInstance().getSiteMode();
				if (siteMode != null)
					allowEdits = siteMode.isAllowEditingViaServices();
			} catch (Exception e) {
			}
			cacheForPortalInfo.add(cacheKey, String.valueOf(allowEdits));
		} else {
			allowEdits = Boolean.parseBoolean(allowEditsStr);
		}
		return allowEdits;
	}


	// Check if Directories security is enabled for the given service
	public static boolean isDirectoriesSecurityEnabledForService(RRequest rreq) {
		// Empty service name or type gives false. The flag is cached only when the service was
		// found, so failed lookups are retried on the next request.
		Boolean isDirectoriesSecurityEnabledForService = null;

		try {
			String folderName = rreq.getNamedToken("folderName");
			String serviceName = rreq.getNamedToken("serviceName");
			String serviceType = rreq.getNamedToken("serviceType");

			// Validate the input parameters
			if (RUtil.isEmptyString(serviceName) || RUtil.isEmptyString(serviceType)) {
				return false;
			}

			String cacheKey = folderName + "_" + serviceName + "_" + serviceType + "_DirectoriesSecurityEnabled";

			isDirectoriesSecurityEnabledForService = ((cacheForServerInfo.get(cacheKey) != null)
					? (Boolean) cacheForServerInfo.get(cacheKey) : null);

			if (isDirectoriesSecurityEnabledForService == null) {
				isDirectoriesSecurityEnabledForService = false;
				// extension services are looked up through their MapServer
				if (serviceType != null && isRootExtensionServer(serviceType)) {
					serviceType = "MapServer";
				} else if (serviceType != null && isGeoenrichmentServer(serviceType)) {
					serviceType = getGeoenrichmentServerType();
				}
				Service sservice = getAdminClient().getService(folderName, serviceName, serviceType);

				if (sservice != null) {
					String isdsEnabledForServiceStr = sservice.getServiceProperty("virtualDirsSecurityEnabled");
					if (isdsEnabledForServiceStr != null && isdsEnabledForServiceStr.equalsIgnoreCase("true")) {
						isDirectoriesSecurityEnabledForService = true;
					}
					cacheForServerInfo.add(cacheKey, isDirectoriesSecurityEnabledForService);
				}
			}
		} catch (Exception e) {
		}

		// Autoboxing a boolean yields the shared Boolean.TRUE instance, which this identity test
		// relies on.
		if (isDirectoriesSecurityEnabledForService == Boolean.TRUE) {
			return true;
		}
		return false;
	}
	/**
	 * A single lazily built admin client shared by every call; a failed construction returns null
	 * and is tried again on the next call.
	 */
	private static AdminClient adminClient = null;

	private static AdminClient getAdminClient() {
		try {
			if (adminClient == null) {
				adminClient = new AdminClient();
			}
			return adminClient;
		} catch (AdminClientException e) {
			ClientUtil.logger().log(Level.WARNING, "Cannot get adminClient", e);
			return null;
		}
	}

	/**
	 * Returns null outside the portal tier or when the property lookup throws.
	 */
	public static String getPrivatePortalUrl() {
		try {
			if (SecurityFactory.getSecurityConfig().getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) {
				return null;
			}
			return SecurityFactory.getSecurityConfig().getPortalProperties().getString("privatePortalUrl");

		} catch (Exception e) {
		}
		return null;
	}

	public static String getPortalItemUrl() {
		// Appends the items path to whatever getPrivatePortalUrl returns.
		return ClientAppUtil.getPrivatePortalUrl() + "/sharing/rest/content/items";
	}

	public static String getPortalServerKey() {
		try {
			// Reads the portal key property only in the portal tier, and null otherwise or on
			// error.
			if (SecurityFactory.getSecurityConfig().getAuthTier() != AuthenticationTier.ARCGIS_PORTAL) {
				return null;
			}
			return SecurityFactory.getSecurityConfig().getPortalProperties()
					.getString("portalSecretKey");

		} catch (Exception e) {
		}
		return null;
	}

	// check whether the Request Source appId is present in the allowed Service appIds
	// return false if its not found else true
	// return true if no web apps are found associated with service
	public static boolean isAppIdAllowedForService(RRequest rreq) {
		// Denies access when the service's matching portal item lists allowed app ids and the app
		// id in the token's full username is not among them. Any exception also denies access,
		// while a non-portal tier, admins and owners are always allowed.
		try {
			// if arcgis-portal or portal is not configured, app Id based access verification doesn't make sense.
			if (!isPortalAuthenticationTier)
				return true;

			// do not verify for administrator nor for service owner
			UserRoles userRoles = (UserRoles) rreq.get(ClientAppUtil.USER_ROLES);
			if (userRoles != null && userRoles.getRoles() != null) {
				List<String> rolesAsList = Arrays.asList(userRoles.getRoles());
				boolean adminOrOwner = rolesAsList.contains("admin")
						|| rolesAsList.contains("org_admin") || rolesAsList.contains("owner");
				if (adminOrOwner)
					return true;
			}

			// A fresh admin client is built here instead of the shared one from getAdminClient.
			AdminClient adminClient = new AdminClient();
			String folderName = rreq.getNamedToken("folderName");
			String serviceName = rreq.getNamedToken("serviceName");
			String serviceType = rreq.getNamedToken("serviceType");
			String cacheKey = folderName + "_" + serviceName + "_" + serviceType + "_appIds";
			List<String> allowedServiceAppIds = (cacheForAllowedServiceAppIds.get(cacheKey) != null
					? (List<String>) cacheForAllowedServiceAppIds.get(cacheKey) : null);
			if (allowedServiceAppIds == null) {
				// The service name is split into folder and name for the lookup, while the cache
				// key keeps the unsplit route tokens.
				String[] folderService = RUtil.splitServiceName(serviceName);
				Service service = adminClient.getService(folderService[0], folderService[1], serviceType);
				if (service != null) {
					PortalProperties prop = service.getPortalProperties();
					if (prop != null) {
						JSONArray jsonArray = RUtil
								.convertArcgisJSONArrayToOrgJSONArray(prop.optJSONArray("portalItems"));
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObj = jsonArray.getJSONObject(i);
								if (jsonObj != null && jsonObj.has("type")) {
									String type = jsonObj.optString("type");
									// Only portal items whose type equals the service type,
									// ignoring case, supply app ids; if several match, the last
									// one processed wins.
									if (type != null && type.equalsIgnoreCase(serviceType)) {
										JSONArray appIdsArray = jsonObj.optJSONArray("allowedAppIds");
										if (appIdsArray != null && appIdsArray.length() > 0) {
											allowedServiceAppIds = RUtil.fromStringJsonArray(appIdsArray);
											cacheForAllowedServiceAppIds.add(cacheKey, allowedServiceAppIds);
										} else {
											allowedServiceAppIds = new ArrayList<String>();
											// add to the cache as empty collection to avoid doing 'adminClient.getService'
											cacheForAllowedServiceAppIds.add(cacheKey, allowedServiceAppIds);
										}
									}
								}
							}
						}
					}
				}
			}

			// An empty list, or no matching item at all, allows the request. In the no-match case
			// nothing is cached, so the lookup repeats on the next request.
			if (allowedServiceAppIds != null && allowedServiceAppIds.size() > 0) {
				if (userRoles == null)
					return false;
				String tokenUsername = userRoles.getFullUsername();
				String requestAppId = ClientUtil.getAppIdInUsername(tokenUsername);
				if (requestAppId == null || !RUtil.listContains(allowedServiceAppIds, requestAppId, true)) {
					return false;
				}
			}

		} catch (Exception e) {
			ClientUtil.logger().log(Level.WARNING, "Exception in checking allowed app Ids for request", e);
			return false;
		}
		return true;
	}
	
    /**
     * True only when a trust key is present, the service is a FeatureServer, and the trusted
     * privilege equals "features:admin:trusted", ignoring case.
     */
    public static boolean ifRequestFromTrustedServer(RRequest rreq, String serviceType) {
        HashMap<String, String> requestProperties = (HashMap<String, String>) rreq.getRequest().getAttribute("requestProperties");
        if (requestProperties == null || RUtil.isEmptyString(requestProperties.get("webGISServerTrustKey")))
            return false;

        if ("FeatureServer".equalsIgnoreCase(serviceType)) {
            return "features:admin:trusted".equalsIgnoreCase(
                requestProperties.get(TRUSTED_PRIVILEGE));
        }

        return false;
    }

	/**
	 * The header value is stored on the request under "Cache-Control" rather than written to the
	 * response here.
	 */
	public static void setCacheControlHeaders(ServiceClient client, RRequest rreq) {
		if (client == null || rreq == null) {
			return;
		}
		String serviceMaxAge = client.getServiceMaxAge();
		String serviceSharedMaxAge = client.getServiceSharedMaxAge();
		
		// With max-age 60 and s-maxage 300 the value is "max-age=60, s-maxage=300,
		// must-revalidate"; with neither set, nothing is stored.
		if (serviceMaxAge != null && serviceSharedMaxAge != null) {
			rreq.set("Cache-Control", "max-age=" + serviceMaxAge + ", s-maxage=" + serviceSharedMaxAge + ", must-revalidate");
		} else if(serviceMaxAge != null) {
			rreq.set("Cache-Control", "max-age=" + serviceMaxAge + ", must-revalidate"); 
		} else if(serviceSharedMaxAge != null) {
			rreq.set("Cache-Control", "s-maxage=" + serviceSharedMaxAge + ", must-revalidate");
		}
	}


	/**
	 * A null tile is ignored; otherwise its content length is tracked.
	 */
	public static void trackBandwidthUsage(RRequest rreq, Tile tile) {
		if(tile == null) return;
		
		trackBandwidthUsage(rreq, tile.getContentLength());
	}
	
	/**
	 * Nothing is recorded when tracking is off, the length is zero or negative, or the route lacks
	 * a service name or type.
	 */
	public static void trackBandwidthUsage(RRequest rreq, long contentLength) {
		if(!BandWidthUsageTracker.isTrackingEnabled()
			|| contentLength <= 0) {
			return;
		}
		
		String serviceName = rreq.getNamedToken("serviceName");
		String serviceType = rreq.getNamedToken("serviceType");
		if(StringUtil.isEmpty(serviceName) || StringUtil.isEmpty(serviceType)) {
			return;
		}
		// The key joins name and type with a dot, for example "Roads.MapServer", and requests
		// without a user name are counted as "anonymous".
		String fqsn = serviceName + "." + serviceType;
		String userName = (!StringUtil.isEmpty(rreq.getUserName()) ? rreq.getUserName() : "anonymous");
		
		BandWidthUsageTracker.aggregateBandWidthUsage(userName, fqsn, contentLength);
	}
	
	/**
	 * Private so the class cannot be instantiated.
	 */
	private ClientAppUtil() {

	}

    /**
     * The lazily built caches are cleared only if they exist; clearing drops memoized ownership,
     * privileges, portal info, server info and app ids, so the next requests query the admin
     * client again.
     */
    public static void clearAllCaches() {
        if (cacheForOwnedService != null) {
            cacheForOwnedService.clear();
        }
        if (cacheForUserPrivileges != null) {
            cacheForUserPrivileges.clear();
        }
        cacheForPortalInfo.clear();
        cacheForServerInfo.clear();
        cacheForAllowedServiceAppIds.clear();
    }
}
