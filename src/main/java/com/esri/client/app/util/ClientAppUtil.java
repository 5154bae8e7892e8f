package com.esri.client.app.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.AGSResponse;
import com.esri.client.UserRoles;
import com.esri.client.ags.AGSInput;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.ZipResponseWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletException;

public class ClientAppUtil {

	public static final String USER_ROLES = "userRoles";
	public static final String CLIENT_FOLDER = "/www/client";
        /**
         * 1024 * 1024 bytes, used to turn upload sizes into whole megabytes.
         */
        public static final long MB_CONST = 1048576;

	private ClientAppUtil() {}

	/** Returns the client file path using the given {@code relativePath}. */
	public static String clientFilePath(String relativePath) {
		// No separator is added, so relativePath must start with "/": "/js/a.js" gives
		// "/www/client/js/a.js".
		return CLIENT_FOLDER + relativePath;
	}

	/**
	 * Returns the server input for the given {@code RRequest} with request
	 * context initialized to the {@link ClientUrlUtil#baseContextUrl(RRequest)}. The
	 * returned {@code AGSInput} will aggregate requests.
	 */
	public static AGSInput createAGSInput(RRequest rreq) {
		return createAGSInput(rreq, toOutputFormat(rreq));
	}

	/**
	 * Returns the server input for the given {@code RRequest} and the output
	 * {@code format} with request context initialized to the
	 * {@code ClientUrlUtil.baseContextUrl(rreq)}. The returned {@code AGSInput} will
	 * aggregate requests.
	 */
	public static AGSInput createAGSInput(RRequest rreq, String outputFormat) {
		return createAGSInput(rreq, outputFormat, true);
	}

	/**
	 * Returns the server input for the given {@code RRequest} and the output
	 * {@code format} with request context initialized to the
	 * {@code ClientUrlUtil.baseContextUrl(rreq)}.
	 */
	public static AGSInput createAGSInput(RRequest rreq, String outputFormat,
                                              boolean aggregateRequest) {
		boolean computeEtag = rreq.shouldComputeETag();
		String requestContextUrl = RUtil.absoluteBaseUrl(rreq)
				+ ClientUrlUtil.baseContextUrl(rreq);
		UserRoles userRoles = (UserRoles) rreq.get(USER_ROLES);
		// The If-None-Match header is read only when an ETag is to be computed.
		String etag = computeEtag ? rreq.getIfNoneMatchRequestHeader() : null;

		AGSInput.Builder builder = new AGSInput.Builder();
		builder.setComputeEtag(computeEtag)
				.setEtag(etag)
				.setAggregateRequest(aggregateRequest)
				.setRequestContextUrl(requestContextUrl)
				.setUserRoles(userRoles);
		if (outputFormat != null) {
			builder.setOuputFormat(outputFormat);
		}
		return builder.build();
	}

	/**
	 * Returns the {@code f} parameter for a custom format, the given
	 * {@code RRequest} format's name if it is one of
	 * {@code IMAGE, AMF, KMZ, LAYER or NMF}, else {@code json}.
	 */
	public static String toOutputFormat(RRequest rreq) {
		RFormat format = rreq.getFormat();
		if (format == RFormat.CUSTOM) {
			// The raw "f" parameter may be null. createAGSInput then leaves the builder's output
			// format unset.
			return rreq.param("f");

		} else if ((format != null)
				&& format.isFormatIn(RFormat.IMAGE, RFormat.AMF, RFormat.KMZ,
						RFormat.LAYER, RFormat.NMF)) {
			return format.getName();

		} else {
			return "json";
		}
	}

	/** Writes the given {@code amf} byte array as response. */
	public static void writeAmfResponse(RRequest rreq, byte[] amf)
			throws IOException {
		rreq.writeByteArrayResponse(amf,
				RUtil.toMap("Content-Type", "application/x-amf"));
	}

	/**
	 * Writes the given {@code kmz} byte array as response with the given file
	 * name as content-disposition.
	 */
	public static void writeKmzResponse(RRequest rreq, byte[] kmz,
			String contentDispositionFileName) throws IOException {

		String kmzFileName = contentDispositionFileName != null ? contentDispositionFileName
				: "arcgis.kmz";

		rreq.writeByteArrayResponse(kmz, RUtil
				.toMap("Content-Type", "application/vnd.google-earth.kmz .kmz",
						"Content-Disposition", "attachment; filename=\""
								+ kmzFileName + "\""));

	}
	
	/**
	 * Writes the given jsp as response as kmz (zip) with the given file
	 * name as content-disposition.
	 */
	public static void writeKmzResponseFromJsp(RRequest rreq, String jsp,
			String contentDispositionFileName) throws IOException, ServletException {
		String kmlFileName = "doc.kml"; // inside the kmz zip
		String kmzFileName;
		if (contentDispositionFileName == null) {
			kmzFileName = "arcgis.kmz";
		} else {
			kmzFileName = contentDispositionFileName;
			if (kmzFileName.endsWith(".kmz")) {
				// replace changes every ".kmz" in the name, not just the suffix, so "a.kmz.kmz"
				// becomes "a.kml.kml". Names without the suffix keep the inner name "doc.kml".
				kmlFileName = contentDispositionFileName.replace(".kmz", ".kml");
			}
		}
		// Headers are set before forwarding, because the jsp output is routed through the wrapper
		// into the zip entry named kmlFileName.
		rreq.setResponseHeaders(RUtil
				.toMap("Content-Type", "application/vnd.google-earth.kmz .kmz",
						"Content-Disposition", "attachment; filename=\""
								+ kmzFileName + "\""));
		ZipResponseWrapper responseWrapper = new ZipResponseWrapper(rreq.getResponse(), kmlFileName);
		rreq.getRequest().getRequestDispatcher(jsp).forward(rreq.getRequest(), responseWrapper);
        // This runs only when forward returns normally. An exception from forward skips it.
        responseWrapper.close();

	}	
	
	
	/** Forwards to the specified jsp file and sets the content type to xml. */
	public static void writeXmlResponseFromJsp(RRequest rreq, String jsp)
			throws IOException, ServletException {
		
		rreq.setResponseHeaders(RUtil.toMap("Content-Type", "text/xml;charset=utf-8"));
		rreq.getRequest().getRequestDispatcher(jsp).forward(rreq.getRequest(), rreq.getResponse());
		
	}	
	
	/** Forwards to the specified jsp file; the content type is whatever the jsp sets. */
	public static void writeJsonResponseFromJsp(RRequest rreq, String jsp)
			throws IOException, ServletException {
		rreq.getRequest().getRequestDispatcher(jsp).forward(rreq.getRequest(), rreq.getResponse());
	}

	/**
	 * Returns the given {@code extent} json as comma separated values in the
	 * form xmin,ymin,xmax,ymax.
	 */
	public static String extentToCSV(JSONObject extent) {
		// All four keys are required; otherwise null. Values are joined as stored, e.g.
		// "-10,-5,10,5".
		if ((extent != null) && extent.has("xmin") && extent.has("ymin")
				&& extent.has("xmax") && extent.has("ymax")) {
			return extent.get("xmin") + "," + extent.get("ymin") + ","
					+ extent.get("xmax") + "," + extent.get("ymax");
		}
		return null;
	}

	/** Writes back the attachment response to the given {@code rreq}. */
	public static void attachmentResponse(RRequest rreq, AGSResponse response)
			throws ServletException, IOException {
		if ((rreq == null) || (response == null)) {
			throw new NullPointerException("Invalid parameters");
		}

		// if the etag matches, no need to compute response
		if (rreq.etagMatch(response.getETag())) {
			return;
		}

		byte[] content = response.getResponse();
		// Content is checked here even for file responses, whose body is later read from
		// outputPath instead.
		rreq.throwInvalidUrlHE(content == null);

		final String CONTENT_TYPE = "Content-Type";
		final String CONTENT_DISPOSITION = "Content-Disposition";

		JSONObject responseProps = response.getResponseProperties();
		String contentType = responseProps.optString("Content-Type",
				"application/octet-stream");
		String contentDisposition = null;

		JSONObject attachmentInfo = responseProps
				.optJSONObject("attachmentInfo");
		if (attachmentInfo != null) {
			// The attachmentInfo contentType overrides the response's Content-Type. That in turn
			// overrides application/octet-stream.
			contentType = attachmentInfo.optString("contentType", contentType);
			String fname = attachmentInfo.optString("name", null);
			// Without a name, a null Content-Disposition is still put into the header map.
			contentDisposition = (fname == null) ? null
					: "inline; filename=\"" + fname + "\"";
		}

		Map<String, Object> headers = RUtil.toMap(CONTENT_TYPE, contentType,
				CONTENT_DISPOSITION, contentDisposition);

		// The whole value must be "file", ignoring case; "files" does not match.
		boolean isStreamResponse = responseProps.optString("returnType", "")
				.matches("(?i)file");
		if (isStreamResponse) {
			JSONObject json = response.toResponseJson();

			String outputPath = json.getString("outputPath");
			// The stream is handed to writeResponse and is not closed in this method.
			rreq.writeResponse(new FileInputStream(outputPath), headers);

		} else {
			rreq.writeByteArrayResponse(content, headers);
		}

	}

	/**
	 * Sets the layer breadcrumb name with the given layerName and returns the
	 * breadcrumb.
	 * 
	 * @see ClientRequestParser#LAYER_BREADCRUMB
	 */
	public static Breadcrumb setLayerBreadcrumbName(RRequest rreq,
			String layerName) {
		Breadcrumb layerBreadcrumb = (Breadcrumb) rreq
				.get(ClientRequestParser.LAYER_BREADCRUMB);
		// The name is set only when both are present. The returned breadcrumb may be null.
		if ((layerName != null) && (layerBreadcrumb != null)) {
			layerBreadcrumb.setName(layerName);
		}
		return layerBreadcrumb;
	}

	/**
	 * Returns true if the given {@code capability} is included in the specified
	 * service capabilities else returns false.
	 */
	public static boolean supportsCapability(String capability,
			String serviceName, String serviceType) {
		if ((capability == null) || (serviceName == null)
				|| (serviceType == null)) {
			return false;
		}

		String extensionType = null;
		// These three types are looked up as MapServer, with the original type passed as the
		// extension, the same as isExtensionServiceType.
		if ((serviceType != null)
				&& ((serviceType.matches("(?i)FeatureServer"))
						|| (serviceType.matches("(?i)NAServer")) || (serviceType
							.matches("(?i)MobileServer")))) {
			extensionType = serviceType;
			serviceType = "MapServer";
		}

		JSONObject serviceConfig = AGSConnectorFactory.getConnector()
				.getServiceConfig(serviceName, serviceType, extensionType);

		String capabilities = serviceConfig.optString("capabilities");
		// capability is inserted into the pattern unescaped, so regex characters in it act as
		// regex. Otherwise this is a case-insensitive substring test.
		return ((capabilities != null) && capabilities.matches("(?i).*"
				+ capability + ".*"));
	}

	/** Returns true if the given FeatureServer does support uploads else false. */
	public static boolean supportsUploadsCapability(String serviceName,
			String serviceType) {
		String extensionType = null;
		if (isExtensionServiceType(serviceType)) {
			extensionType = serviceType;
			serviceType = "MapServer";
		}

		JSONObject serviceConfig = AGSConnectorFactory.getConnector()
				.getServiceConfig(serviceName, serviceType, extensionType);

		String capabilities = serviceConfig.optString("capabilities");

		// for image service, return true if the editing capability exists
		if ((serviceType != null)
				&& serviceType.matches("(?i)ImageServer")) {
			return ((capabilities != null) && capabilities
					.matches("(?i).*edit.*"));
		}

		// if FeatureServer return true if the capabilities contains upload
		return ((capabilities != null) && capabilities
				.matches("(?i).*upload.*"));

	}

	/**
	 * Returns true if the given file is allowed to upload for the specified
	 * service with the provided extension else returns false.
	 */
	public static boolean shouldAllowUpload(String fileName, long fileSize,
			String serviceName, String serviceType) {

		String extensionType = null;
		if (isExtensionServiceType(serviceType)) {
			extensionType = serviceType;
			serviceType = "MapServer";
		}

		JSONObject serviceConfig = AGSConnectorFactory.getConnector()
				.getServiceConfig(serviceName, serviceType, extensionType);
		String allowedUploadFileTypes = serviceConfig
				.optString("allowedUploadFileTypes");

		// The file type is checked only when both the file name and the allowed list are
		// non-empty; otherwise only the size rule applies.
		if (!RUtil.isEmptyString(fileName)
				&& !RUtil.isEmptyString(allowedUploadFileTypes)) {
			// The extension is taken after the last dot, so "a.tar.gz" gives "gz". A name with no
			// dot gives null, and a trailing dot gives an empty string.
			String fileExtension = (fileName.lastIndexOf(".") > -1) ? fileName
					.substring(fileName.lastIndexOf(".") + 1) : null;
			if (!RUtil.isEmptyString(fileExtension)) {
				// drop anything after an embedded comma
				fileExtension = fileExtension.split(",")[0];
			}

			// The allowed list is split on commas, and the extension must equal one entry,
			// ignoring case. A missing or empty
			// extension is rejected while the list is non-empty.
			if (RUtil.isEmptyString(fileExtension)
					|| !isAllowedFileType(allowedUploadFileTypes, fileExtension)) {
				return false;
			}
		}

		long maxUploadFileSize = serviceConfig
				.optLong("maxUploadFileSize", -1);
		// fileSize / MB_CONST is integer division, so sizes round down to whole megabytes before
		// the >= test. With maxUploadFileSize 10, a file of 10485760 bytes gives 10 and is
		// rejected, while 10485759 bytes gives 9 and passes. A size of 0, or a missing limit (-1),
		// skips the check.
		if ((maxUploadFileSize != -1) && (fileSize != 0)
				&& ((fileSize / MB_CONST) >= maxUploadFileSize)) {
			return false;
		}

		return true;
	}

	/** Returns true if the comma separated {@code types} list holds {@code ext}. */
	private static boolean isAllowedFileType(String types, String ext) {
		for (String type : types.split(",")) {
			if (type.trim().equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	/** Returns true if the given serviceName has static data. */
	public static boolean hasStaticData(String serviceName, String serviceType) {
		if ((serviceName != null) && (serviceType != null)
				&& (serviceType.matches("(?i)MapServer"))) {
			MapServiceClient msclient = new MapServiceClient(serviceName);
			return msclient.hasStaticData();
		}

		return false;
	}

	/**
	 * Returns the static service ETag value for the given MapServer service
	 * name else {@code null}.
	 */
	private static String getStaticDataETagValue(String serviceName,
			String serviceType) {
		String sEtag;
		if ((serviceType != null) && (serviceType.matches("(?i)MapServer"))) {
			MapServiceClient msclient = new MapServiceClient(serviceName);
			sEtag = msclient.getStaticServiceETag();
			return sEtag;
		}

		return null;
	}

	/**
	 * Returns {@code true} if the given {@code serviceType} is denoted by an
	 * extension else {@code false}.
	 */
	public static boolean isExtensionServiceType(String serviceType) {
		if ((serviceType != null)
				&& ((serviceType.matches("(?i)FeatureServer"))
						|| (serviceType.matches("(?i)NAServer")) || serviceType
							.matches("(?i)MobileServer"))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the given etag contains the ETag for the given service
	 * name and type.
	 */
	public static boolean staticETagMatch(String serviceName,
			String serviceType, String etag) {
		if (!RUtil.isEmptyString(etag)) {
			String sEtag = getStaticDataETagValue(serviceName, serviceType);

			// This is a substring test, so it matches when the header holds the static ETag among
			// other text.
			if ((sEtag != null) && (etag.indexOf(sEtag) > -1)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns {@code true} if the axes of the given {@code wkid}'s spatial
	 * reference should be swapped else {@code false}.
	 */
	public static boolean shouldSwapAxis(long wkid) {

		// Each pair is an inclusive [low, high] range. The pairs are not sorted and some are
		// adjacent, but the scan checks every pair, so order does not matter. For example, 4150
		// falls in {4120, 4176} and returns true.
		final int SWAPPED_VERTICAL_CS_CODE_RANGES[][] = {
				{ 3819, 3819 }, { 3821, 3824 }, { 3889, 3889 }, { 3906, 3906 },
				{ 4001, 4025 }, { 4027, 4036 }, { 4039, 4047 }, { 4052, 4055 },
				{ 4074, 4075 }, { 4080, 4081 }, { 4120, 4176 }, { 4178, 4185 },
				{ 4188, 4216 }, { 4218, 4289 }, { 4291, 4304 }, { 4306, 4319 },
				{ 4322, 4326 }, { 4463, 4463 }, { 4470, 4470 }, { 4475, 4475 },
				{ 4483, 4483 }, { 4490, 4490 }, { 4555, 4558 }, { 4600, 4646 },
				{ 4657, 4765 }, { 4801, 4811 }, { 4813, 4821 }, { 4823, 4824 },
				{ 4901, 4904 }, { 5013, 5013 }, { 5132, 5132 }, { 5228, 5229 },
				{ 5233, 5233 }, { 5246, 5246 }, { 5252, 5252 }, { 5264, 5264 },
				{ 5324, 5340 }, { 5354, 5354 }, { 5360, 5360 }, { 5365, 5365 },
				{ 5370, 5373 }, { 5381, 5381 }, { 5393, 5393 }, { 5451, 5451 },
				{ 5464, 5464 }, { 5467, 5467 }, { 5489, 5489 }, { 5524, 5524 },
				{ 5527, 5527 }, { 5546, 5546 },

				{ 2044, 2045 }, { 2081, 2083 }, { 2085, 2086 }, { 2093, 2093 },
				{ 2096, 2098 }, { 2105, 2132 }, { 2169, 2170 }, { 2176, 2180 },
				{ 2193, 2193 }, { 2200, 2200 }, { 2206, 2212 }, { 2319, 2319 },
				{ 2320, 2462 }, { 2523, 2549 }, { 2551, 2735 }, { 2738, 2758 },
				{ 2935, 2941 }, { 2953, 2953 }, { 3006, 3030 }, { 3034, 3035 },
				{ 3038, 3051 }, { 3058, 3059 }, { 3068, 3068 }, { 3114, 3118 },
				{ 3126, 3138 }, { 3150, 3151 }, { 3300, 3301 }, { 3328, 3335 },
				{ 3346, 3346 }, { 3350, 3352 }, { 3366, 3366 }, { 3389, 3390 },
				{ 3416, 3417 }, { 3833, 3841 }, { 3844, 3850 }, { 3854, 3854 },
				{ 3873, 3885 }, { 3907, 3910 },

				{ 4026, 4026 }, { 4037, 4038 }, { 4417, 4417 }, { 4434, 4434 },
				{ 4491, 4554 }, { 4839, 4839 }, { 5048, 5048 }, { 5105, 5130 },
				{ 5253, 5259 }, { 5269, 5275 }, { 5343, 5349 }, { 5479, 5482 },
				{ 5518, 5519 }, { 5520, 5520 },

				{ 20004, 20032 }, { 20064, 20092 }, { 21413, 21423 },
				{ 21473, 21483 }, { 21896, 21899 }, { 22171, 22177 },
				{ 22181, 22187 }, { 22191, 22197 }, { 25884, 25884 },
				{ 27205, 27232 }, { 27391, 27398 }, { 27492, 27492 },
				{ 28402, 28432 }, { 28462, 28492 }, { 30161, 30179 },
				{ 30800, 30800 }, { 31251, 31259 }, { 31275, 31279 },
				{ 31281, 31290 }, { 31466, 31700 } };

		long count = SWAPPED_VERTICAL_CS_CODE_RANGES.length;
		for (int i = 0; i < count; i++) {
			if ((wkid >= SWAPPED_VERTICAL_CS_CODE_RANGES[i][0])
					&& (wkid <= SWAPPED_VERTICAL_CS_CODE_RANGES[i][1])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the service config as json for the given {@code serviceName} and
	 * {@code serviceType}.
	 */
	public static JSONObject getServiceConfig(String serviceName,
			String serviceType) {

		String extensionType = null;
		if (isExtensionServiceType(serviceType)) {
			extensionType = serviceType;
			serviceType = "MapServer";
		}

		return AGSConnectorFactory.getConnector().getServiceConfig(serviceName,
				serviceType, extensionType);
	}

	/**
	 * Returns true if the user is present in the given request else returns
	 * false.
	 * 
	 * @see UserRoles#getUserName()
	 */
	public static boolean isUserPresentInRequest(RRequest rreq) {
		UserRoles userRoles = (UserRoles) rreq.get(USER_ROLES);
		// An empty user name counts as no user.
		if ((userRoles == null) || RUtil.isEmptyString(userRoles.getUserName())) {
			return false;
		}

		return true;
	}

	/**
	 * This attempts to estimate {@code extent's} bounds such that it fits in
	 * {@code outSpatialReference's} Spatial Reference System and returns the
	 * reprojected extent. Returns the given extent as is if it is already in
	 * the output spatial reference or if the reprojection yields no valid
	 * values. Returns {@code null} if the extent is {@code null}, has no
	 * spatial reference, or on a json error.
	 * 
	 * @see SRTransformations
	 */
	public static JSONObject reProject(RRequest rreq, JSONObject extent,
			int outSpatialReference) {
		try {
			if (extent == null) {
				return null;
			}

			JSONObject sp = null;
			int wkid = -1;
			String wkt = null;
			int outSR = (outSpatialReference != -1) ? outSpatialReference : 4326; // default to
																			// wgs84
			if (extent != null) {
				sp = extent.optJSONObject("spatialReference");
				if (sp != null) {
					// A positive wkid wins. The wkt is read only when wkid is missing or not
					// positive.
					if (sp.optInt("wkid") > 0) {
						wkid = sp.optInt("wkid");
					} else if (!RUtil.isEmptyString(sp.optString("wkt"))) {
						wkt = sp.optString("wkt");
					}
				}
			}

			// This returns the caller's own object unchanged. It is checked before the
			// no-reference test, so an extent without a spatial reference still comes back as is
			// when outSR is -1, because -1 and 4326 both differ from -1 only when...
			if (outSR == wkid) {
				return extent;

			} else if ((wkid == -1) && (wkt == null)) {
				return null;
			}

			double initXMin = extent.optDouble("xmin");
			double initYMin = extent.optDouble("ymin");
			double initXMax = extent.optDouble("xmax");
			double initYMax = extent.optDouble("ymax");

			// project only within its horizon extent
			double[] horizonExt = SRTransformations.getHorizon(wkid);
			double[] initExt = new double[] { initXMin, initYMin, initXMax,
					initYMax };
			if (horizonExt != null && horizonExt.length == 4) {
				initExt[0] = (initXMin < horizonExt[0]) ? horizonExt[0]
						: initXMin;
				initExt[1] = (initYMin < horizonExt[1]) ? horizonExt[1]
						: initYMin;
				initExt[2] = (initXMax > horizonExt[2]) ? horizonExt[2]
						: initXMax;
				initExt[3] = (initYMax > horizonExt[3]) ? horizonExt[3]
						: initYMax;
			}
                        
                        if (wkid != -1) {
                            SRTransformations.project(initExt, 2, wkid, outSR);
                        } else if (wkt != null) {
                            SRTransformations.project(initExt, 2, wkt, outSR);
                        }
	
			// retry with the extent shrunk by 15% on each side
                        if (Double.isNaN(initExt[0]) || 
                            Double.isNaN(initExt[1]) || 
                            Double.isNaN(initExt[2]) ||
                            Double.isNaN(initExt[3])) {
                                        // The shrink uses the original bounds, not the
                                        // horizon-clamped ones. For xmin -100 and xmax 100, xTol
                                        // is 30, so the retry projects x from -70 to 70.
                                        double xTol = 15 * (initXMax - initXMin) / 100;
                                        double yTol = 15 * (initYMax - initYMin) / 100;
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
                        if (Double.isNaN(initExt[0]) ||
                            Double.isNaN(initExt[1]) || 
                            Double.isNaN(initExt[2]) ||
                            Double.isNaN(initExt[3])) {
                                // If both attempts yield NaN, the input comes back still in its
                                // own spatial reference.
                                return extent;
                        }                         
			// build the extent in outSpatialReference
			JSONObject initExtent = new JSONObject();
			initExtent.put("xmin", initExt[0]);
			initExtent.put("ymin", initExt[1]);
			initExtent.put("xmax", initExt[2]);
			initExtent.put("ymax", initExt[3]);

			JSONObject spatialRef = new JSONObject();
			// The result always names its reference by wkid, never by wkt.
			spatialRef.put("wkid", outSR);
			initExtent.put("spatialReference", spatialRef);

			return initExtent;

		} catch (JSONException ignore) {
		}

		return null;

	}

	/**
	 * Returns the union extent of the given {@code extent} json objects. If any
	 * of the given extent is {@code null}, then returns the other extent as
	 * is.
	 */
	public static JSONObject getUnionExtent(JSONObject curExtent,
			JSONObject extent) {
		try {
			if (curExtent == null) { // no prev extent, so return the extent as
										// is
				return extent;
			} else if (extent == null) {
				return curExtent;
			}

			JSONObject newExtent = new JSONObject();
			// optDouble gives NaN for a missing key, and Math.min/max return NaN if either side is
			// NaN. The result carries no spatialReference, so both inputs are taken as sharing
			// one.
			newExtent.put("xmin", Math.min(curExtent.optDouble("xmin"),
					extent.optDouble("xmin")));
			newExtent.put("ymin", Math.min(curExtent.optDouble("ymin"),
					extent.optDouble("ymin")));
			newExtent.put("xmax", Math.max(curExtent.optDouble("xmax"),
					extent.optDouble("xmax")));
			newExtent.put("ymax", Math.max(curExtent.optDouble("ymax"),
					extent.optDouble("ymax")));

			return newExtent;

		} catch (JSONException ignore) {
		}

		// return what came in
		return curExtent;
	}
        
	/**
	 * Returns a default WGS84 extent reprojected to the given
	 * {@code outSpatialReference}.
	 */
	public static JSONObject getDefaultExtent(int outSpatialReference) {
            try {
                final double MIN_X = -120.53020709870626;
                final double MIN_Y = -18.471925275660684;
                final double MAX_X = 120.35704494206294;
                final double MAX_Y = 64.90814663394004;
                
                JSONObject defaultExtent = new JSONObject();
                defaultExtent.put("xmin", MIN_X);
                defaultExtent.put("ymin", MIN_Y);
                defaultExtent.put("xmax", MAX_X);
                defaultExtent.put("ymax", MAX_Y);

                JSONObject spatialRef = new JSONObject();
                spatialRef.put("wkid", 4326);
                defaultExtent.put("spatialReference", spatialRef);
                
                // reProject does not read rreq, so null is accepted. For 4326 or -1, this returns
                // defaultExtent itself.
                JSONObject newExtent = reProject(null, defaultExtent, outSpatialReference);
                return newExtent;
                
            } catch (JSONException ignore) {
            }
            
            return null;
        }
        
        

	/**
	 * Returns a collection of values that correspond to the given
	 * {@code key} from the specified {@code array} of json objects.
	 */
	public static Collection<String> jsonArrayToCollectionFromKeyName(
			JSONArray array, String key) {

		if (RUtil.isEmptyString(key)) {
			return null;
		}

		Collection<String> collection = new ArrayList<String>();

		// A null or empty array returns null, not an empty collection.
		int len = (array == null) ? 0 : array.length();
		if (len == 0) {
			return null;
		}

		for (int i = 0; i < len; i++) {
			// Null elements add null. A non-object element fails the cast with ClassCastException.
			String keyValue = (array.opt(i) != null) ? ((JSONObject) array
					.opt(i)).getString(key) : null;
			collection.add(keyValue);
		}

		return collection;
	}

	/**
	 * Returns the {@code maxLodPixels} config value for the given KmlServer
	 * {@code serviceName} if exists else returns -1.
	 */
	public static int getMaxLodPixels(String serviceName, String serviceType) {
		// Only MapServer is looked up, and it uses the KmlServer extension config. -1 means no
		// config or no value.
		if ((serviceName != null) && (serviceType != null) && (serviceType.matches("(?i)MapServer"))) {
			JSONObject jsonObj = AGSConnectorFactory.getConnector()
					.getServiceConfig(serviceName, serviceType, "KmlServer");
			if (jsonObj != null) {
				return jsonObj.optInt("maxLodPixels", -1);
			}
		}

		return -1;
	}

	/**
	 * Returns the {@code minLodPixels} config value for the given KmlServer
	 * {@code serviceName} if exists else returns -1.
	 */
	public static int getMinLodPixels(String serviceName, String serviceType) {
		if ((serviceName != null) && (serviceType != null) && (serviceType.matches("(?i)MapServer"))) {
			JSONObject jsonObj = AGSConnectorFactory.getConnector()
					.getServiceConfig(serviceName, serviceType, "KmlServer");
			if (jsonObj != null) {
				return jsonObj.optInt("minLodPixels", -1);
			}
		}

		return -1;
	}

}
