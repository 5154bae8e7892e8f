/*
 * Drives backup and restore of a server site through the server's admin REST API, returning a JSON
 * summary of each run. exportSite and importSite read the configured mode and send full-type modes
 * to backupFull or restoreFull and the incremental mode to backupIncremental or
 * restoreIncremental. Each of those methods runs the same steps: validate the admin URL and the
 * path, wait for the URL to answer, get a token, POST a form, and turn the reply into a status,
 * message and execution time. handleError gathers the server's error messages into that summary.
 * All JSON keys, form fields and URL suffixes come from decodeString, which decodes a 36-entry
 * string table built once in the static initializer and caches each entry.
 */
package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits the configured mode, admin URL, public URL, backup location and product name from
 * WebGISComponentDRService, and overrides only the two entry points and the error merge.
 */
public final class ServerDRService extends WebGISComponentDRService {

	/**
	 * The same object handed to the superclass. It is kept here because token generation and the
	 * component type name are read from it on every run.
	 */
	private final Server server;
	private static final Logger logger = LoggerFactory.getLogger(ServerDRService.class);

	/**
	 * Computed once at the end of class initialization from the string table. It is set only after
	 * the tables exist, because decodeString needs both arrays.
	 */
	private static final String decodedKey;

	public ServerDRService(Server server) {
		super(server);
		this.server = server;
	}

	/**
	 * Invokes REST API on ArcGIS Server to export site. Makes a POST call to
	 * the admin URL of the server and passes the required parameters.
	 * 
	 * @return response data from server.
	 * @throws Exception
	 */
	@Override
	public JSONObject exportSite() throws Exception {
		// Stays null when no mode is configured or the mode matches no case, so callers must
		// handle a null result as "nothing was run".
		JSONObject response = null;
		BackupRestoreMode backupMode = this.getBackupRestoreMode();
		if (this.getBackupRestoreMode() == null) {
			return response;
		} else {
			// BACKUP falls through to FULL, so both produce the same full export.
			switch (backupMode) {
			case BACKUP:
			case FULL:
			{
				response = backupFull();
				return response;
			}
			case INCREMENTAL:
				return backupIncremental();
			default:
				return response;
			}
		}
	}

	/**
	 * Invokes REST API on ArcGIS Server to import site. Makes a POST call to
	 * the admin URL of the server and passes the required parameters.
	 * 
	 * @return response data from server.
	 * @throws Exception
	 */
	@Override
	public JSONObject importSite() throws Exception {
		JSONObject response = null;
		// The same mode field drives both export and import. The configured mode therefore decides
		// which restore endpoint is used, and it has to match the kind of backup being restored.
		BackupRestoreMode restoreMode = this.getBackupRestoreMode();
		if (restoreMode == null) {
			return response;
		} else {
			// As in exportSite, BACKUP and FULL share the full restore, and an unmatched mode
			// returns null.
			switch (restoreMode) {
			case BACKUP:
			case FULL:			
				return restoreFull();			
			case INCREMENTAL:
				return restoreIncremental();
			default:
				return response;
			}
		}
	}

	/**
	 * Invokes REST API on ArcGIS Server to export backup file with complete
	 * backup of the server configuration.
	 * 
	 * @return response data from server.
	 * @throws Exception
	 */
	private JSONObject backupFull() throws Exception {
		String backupFile = null;
		long backupSize = 0;
		long startTime = System.currentTimeMillis();
		boolean isDebugEnabled = ComponentDRServiceFactory.debug;
		// The summary starts as a failure with an empty message. Any early throw or fall-through
		// then still reports failure, and only the success branch overwrites the status.
		JSONObject response = new JSONObject();
		String serverUrl = this.getAdminUrl();
		String backupLocation = this.getBackupLocation();
		response.put(decodeString(-13227, -4442), ResponseStatus.failure.getName());
		response.put(decodeString(-13242, -31752), "");
		try {			
			// Checked before the try's later steps so that a missing URL is reported as a failure
			// message rather than surfacing from the HTTP call.
			if (StringUtils.isEmpty(serverUrl)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
			}
			response.put(decodeString(-13244, 10765), serverUrl);
			response.put(decodeString(-13221, -24568), this.getPublicUrl());
			// A failure reading the component type name is rethrown to the outer catch, so it ends
			// the backup like any other error. A blank name only leaves the version key out.
			try {
				String version = server.getComponentType().getName();
				if (StringUtils.isNotEmpty(version)) {
					response.put(decodeString(-13237, 11051), version);
				}
			} catch (Exception e) {
				throw e;
			}
			// For backups the location is a directory that the server writes into, so it is
			// checked as a directory. The restore methods check it as a file instead.
			if (StringUtils.isEmpty(backupLocation)) {
				throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
			}
			ValidationUtil.validateDirectory(backupLocation);
			// Gives the availability probe a deadline one minute from now: 1 × 60 × 1000 = 60000
			// ms added to the current time.
			long expiryAt = System.currentTimeMillis() + (1 * 60 * 1000);
			// If the admin URL does not answer before the deadline, the else branch throws
			// NOT_RUN, and no token or POST is attempted.
			boolean isAvailable = HttpUtil.isURLAvailable(serverUrl, expiryAt);
			if (isAvailable) {
				if (!StringUtils.isEmpty(serverUrl)) {
					String tokenURL = serverUrl;
					// The token is fetched for the admin URL itself. An empty token stops the run
					// before any request is sent.
					String token = server.generateToken(tokenURL);
					if (StringUtils.isEmpty(token)) {
						throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
					}
					// The admin URL is also sent as a request header next to the token in the
					// query string. Both come from the same tokenURL value.
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(decodeString(-13219, 29981), tokenURL);
					Map<String, String> body = new HashMap<String, String>();
					body.put("", decodeString(-13247, 11245));
					body.put(decodeString(-13203, 3859), backupLocation);
					body.put(decodeString(-13236, 18352), decodeString(-13218, 1328));
					// The operation URL is the admin URL, a decoded path suffix, and the token
					// appended last, so the suffix must end where the token value begins.
					String postUri = serverUrl + decodeString(-13202, 26679) + token;
					JSONObject responseData = HttpUtil.httpPost(postUri, body, headers);
					// A null reply counts as no response and is reported through the outer catch
					// with the failure message.
					if (responseData == null) {
						throw new WebGISException(Messages.NO_RESPONSE.getMessage(serverUrl + decodeString(-13228, -30566)));
					}
					logger.debug(responseData.toString());
					// Only a reply that carries a status key can succeed. Without one, control
					// drops straight to the failure printout below, and the summary keeps its
					// initial failure status.
					if (responseData.has(decodeString(-13227, -4442))) {
						String status = responseData.getString(decodeString(-13227, -4442));
						response.put(decodeString(-13227, -4442), status);
						// The server's status is copied first, then compared with the success
						// value. The file name and size are read only on a match.
						if (status.equals(decodeString(-13204, 7423))) {
							if (responseData.has(decodeString(-13203, 3859))) {
								backupFile = responseData.optString(decodeString(-13203, 3859));
							}
							if (responseData.has(decodeString(-13248, -31810))) {
								backupSize = responseData.optLong(decodeString(-13248, -31810));
							}
							if (StringUtils.isEmpty(backupFile)) {
								response.put(decodeString(-13227, -4442), ResponseStatus.failure);
								System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupLocation));
								response.put(decodeString(-13242, -31752), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupLocation));
							}
							// A missing backup file is treated as a failure unless the debug flag is set
							if (StringUtils.isNotEmpty(backupFile) || isDebugEnabled) {
								System.out.println(Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(),
										backupFile));
								System.out.println();
								logger.info(Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(),
										backupFile));
								response.put(decodeString(-13203, 3859), backupFile);							
								// A size of zero, missing or not numeric, is left out of the
								// summary instead of being reported as 0.
								if (backupSize > 0) {
									response.put(decodeString(-13248, -31810), backupSize);
								}
								String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
								response.put(decodeString(-13239, 28506), executionTime);
								return response;
							}
						}
						// Reached when the status is not the success value, or when it is but no
						// file was returned and debug is off. handleError may replace the status
						// and message and add an execution time.
						response = this.handleError(responseData, response, startTime);
					}
					// Every non-returning path through the POST ends here, printing the failure
					// and the raw reply for the operator.
					System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
					logger.error(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
					System.out.println(responseData.toString());
					System.out.println();
				}
			} else {
				throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), serverUrl));
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage());
			System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			response.put(decodeString(-13242, -31752), Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl())
					+ " " + e.getLocalizedMessage());
		}
		// Always recomputed for failure paths, overwriting any time that handleError already
		// stored, so the figure covers the whole run.
		String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
		response.put(decodeString(-13239, 28506), executionTime);
		return response;
	}

	/**
	 * Invokes REST API on ArcGIS Server to export backup file with incremental
	 * backup of the server configuration.
	 * 
	 * @return response data from server.
	 * @throws Exception
	 */
	private JSONObject backupIncremental() throws Exception {
		// Follows the same steps and summary shape as backupFull. It differs in the decoded keys
		// and operation suffix used, and it also writes the raw failing reply to the error log.
		String backupFile = null;
		long backupSize = 0;
		long startTime = System.currentTimeMillis();
		boolean isDebugEnabled = ComponentDRServiceFactory.debug;
		JSONObject response = new JSONObject();
		response.put(decodeString(-13245, 27933), ResponseStatus.failure.getName());
		response.put(decodeString(-13223, -130), "");
		try {
			String serverUrl = this.getAdminUrl();
			if (StringUtils.isEmpty(serverUrl)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
			}
			response.put(decodeString(-13238, -17033), serverUrl);
			response.put(decodeString(-13241, -3928), this.getPublicUrl());			
			String backupLocation = this.getBackupLocation();
			try {
				String version = server.getComponentType().getName();
				if (StringUtils.isNotEmpty(version)) {
					response.put(decodeString(-13230, 29675), version);
				}
			} catch (Exception e) {
				throw e;
			}
			// As in the full backup, the location must be a directory before the server is
			// contacted.
			if (StringUtils.isEmpty(backupLocation)) {
				throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
			}
			ValidationUtil.validateDirectory(backupLocation);
			long expiryAt = System.currentTimeMillis() + (1 * 60 * 1000);
			boolean isAvailable = HttpUtil.isURLAvailable(serverUrl, expiryAt);
			if (isAvailable) {
				if (!StringUtils.isEmpty(serverUrl)) {
					String tokenURL = serverUrl;
					String token = server.generateToken(tokenURL);
					if (StringUtils.isEmpty(token)) {
						throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
					}
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(decodeString(-13240, 17879), tokenURL);
					Map<String, String> body = new HashMap<String, String>();
					body.put("", decodeString(-13224, -23646));
					body.put(decodeString(-13226, 21581), backupLocation);
					body.put(decodeString(-13233, -8493), decodeString(-13243, -15952));
					// The incremental operation differs from the full one only in this decoded
					// suffix and the decoded form values. The token is appended the same way.
					String postUri = serverUrl + decodeString(-13246, -17385) + token;
					JSONObject responseData = HttpUtil.httpPost(postUri, body, headers);
					if (responseData == null) {
						throw new WebGISException(Messages.NO_RESPONSE.getMessage(serverUrl + decodeString(-13232, 18426)));
					}
					if (responseData.has(decodeString(-13227, -4442))) {
						String status = responseData.getString(decodeString(-13227, -4442));
						response.put(decodeString(-13227, -4442), status);
						if (status.equals(decodeString(-13229, 11435))) {
							if (responseData.has(decodeString(-13203, 3859))) {
								backupFile = responseData.optString(decodeString(-13203, 3859));
							}
							if (responseData.has(decodeString(-13235, -13098))) {
								backupSize = responseData.optLong(decodeString(-13248, -31810));
							}
							if (StringUtils.isEmpty(backupFile)) {
								response.put(decodeString(-13227, -4442), ResponseStatus.failure.getName());
								System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupLocation));
								response.put(decodeString(-13242, -31752), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(getProductName(), backupLocation));
							}
							// A missing backup file is treated as a failure unless the debug flag is set
							if (StringUtils.isNotEmpty(backupFile) || isDebugEnabled) {
								System.out.println(Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(),
										backupFile));
								logger.info(Messages.BACKUP_SUCCESS.getMessage(getProductName(), getPublicUrl(),backupFile));
								System.out.println();
								response.put(decodeString(-13203, 3859), backupFile);							
								if (backupSize > 0) {
									response.put(decodeString(-13248, -31810), backupSize);
								}
								String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
								response.put(decodeString(-13217, -30325), executionTime);
								return response;
							}
						}
						// Same role as in the full backup: merge server error messages into the
						// summary before the failure printout.
						response = this.handleError(responseData, response, startTime);
					}
					System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
					logger.error(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
					System.out.println(responseData.toString());
					logger.error(responseData.toString());
					System.out.println();
				}
			} else {
				throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), serverUrl));
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage());
			System.out.println(Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl()));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			response.put(decodeString(-13242, -31752), Messages.BACKUP_FAIL.getMessage(getProductName(), getPublicUrl())
					+ " " + e.getLocalizedMessage());
		}


		// Execution time is added on every path that does not return early.
		String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
		response.put(decodeString(-13239, 28506), executionTime);
		return response;
	}

	/**
	 * Invokes REST API on ArcGIS Server to import backup site from the backup
	 * file with the complete backup of the server configuration.
	 * 
	 * @return response data from server.
	 * @throws Exception
	 */
	private JSONObject restoreFull() throws Exception {
		// Declared outside the try so the catch can name the file in its message. It stays null if
		// validation fails before it is assigned, and the message is then built with null.
		String backupFile = null;
		long startTime = System.currentTimeMillis();
		JSONObject response = new JSONObject();
		response.put(decodeString(-13227, -4442), ResponseStatus.failure.getName());
		response.put(decodeString(-13242, -31752), "");
		try {
			String serverUrl = this.getAdminUrl();
			if (StringUtils.isEmpty(serverUrl)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
			}
			response.put(decodeString(-13244, 10765), serverUrl);
			response.put(decodeString(-13221, -24568), this.getPublicUrl());
			try {
				String version = server.getComponentType().getName();
				if (StringUtils.isNotEmpty(version)) {
					response.put(decodeString(-13237, 11051), version);
				}
			} catch (Exception e) {
				throw e;
			}
			// For restore, the configured location is the backup file itself, not a directory, and
			// it is checked as an existing file below.
			backupFile = this.getBackupLocation();
			if (StringUtils.isEmpty(backupFile)) {
				throw new WebGISException(Messages.FILE_EMPTY.getMessage());
			}
			// Validated before the server is probed, so a bad path fails fast without network
			// traffic.
			ValidationUtil.validateFile(backupFile);
			long expiryAt = System.currentTimeMillis() + (1 * 60 * 1000);
			boolean isAvailable = HttpUtil.isURLAvailable(serverUrl, expiryAt);
			if (isAvailable) {
				if (!StringUtils.isEmpty(serverUrl)) {
					String tokenURL = serverUrl;
					String token = server.generateToken(tokenURL);
					if (StringUtils.isEmpty(token)) {
						throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
					}

					Map<String, String> headers = new HashMap<String, String>();
					headers.put(decodeString(-13219, 29981), tokenURL);
					Map<String, String> body = new HashMap<String, String>();
					body.put("", decodeString(-13247, 11245));
					// The file path goes under the same decoded field name that the backups read
					// the produced file name from.
					body.put(decodeString(-13203, 3859), backupFile);
					body.put(decodeString(-13236, 18352), decodeString(-13218, 1328));
					// The restore operation differs from backup only in this suffix. The token is
					// appended the same way.
					String postUri = serverUrl + decodeString(-13222, -9078) + token;
					JSONObject responseData = HttpUtil.httpPost(postUri, body, headers);
					if (responseData == null) {
						throw new WebGISException(Messages.NO_RESPONSE.getMessage(serverUrl + decodeString(-13225, -1634)));
					}
					if (responseData.has(decodeString(-13227, -4442))) {
						String status = responseData.getString(decodeString(-13227, -4442));
						response.put(decodeString(-13227, -4442), status);
						// Restore success depends only on the status. Unlike backup, no file name
						// or size is read from the reply.
						if (status.equals(decodeString(-13204, 7423))) {
							System.out.println(Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(),
									backupFile));
							logger.info(Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(),
									backupFile));
							System.out.println();
							String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
							response.put(decodeString(-13239, 28506), executionTime);
							return response;
						} else {
							// A non-success status is merged through handleError, then falls
							// through to the failure printout below.
							response = this.handleError(responseData, response, startTime);
						}
					}
					System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
					logger.error(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
					System.out.println(responseData.toString());
					logger.error(responseData.toString());
					System.out.println();
				}
			} else {
				throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), serverUrl));
			}
		} catch (Exception e) {
			// Unlike the backups, this catch does not write to the logger. It only prints and
			// records the message.
			System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			response.put(decodeString(-13242, -31752),
					Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile) + " "
							+ e.getLocalizedMessage());
		}
		String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
		response.put(decodeString(-13239, 28506), executionTime);
		return response;
	}

	/**
	 * Invokes REST API on ArcGIS Server to import backup site from the backup
	 * file with the incremental backup of the server configuration.
	 * 
	 * @return response data from server.
	 * @throws Exception
	 */
	private JSONObject restoreIncremental() throws Exception {
		// Mirrors restoreFull and validates the configured path as a file. It differs in the
		// operation suffix and in logging caught exceptions at debug level with their stack trace.
		String backupFile = null;
		long startTime = System.currentTimeMillis();
		JSONObject response = new JSONObject();
		response.put(decodeString(-13227, -4442), ResponseStatus.failure.getName());
		response.put(decodeString(-13242, -31752), "");
		try {
			String serverUrl = this.getAdminUrl();
			if (StringUtils.isEmpty(serverUrl)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(getProductName()));
			}
			response.put(decodeString(-13244, 10765), serverUrl);
			response.put(decodeString(-13221, -24568), this.getPublicUrl());			
			try {
				String version = server.getComponentType().getName();
				if (StringUtils.isNotEmpty(version)) {
					response.put(decodeString(-13237, 11051), version);
				}
			} catch (Exception e) {
				throw e;
			}
			backupFile = this.getBackupLocation();
			if (StringUtils.isEmpty(backupFile)) {
				throw new WebGISException(Messages.FILE_EMPTY.getMessage());
			}
			ValidationUtil.validateFile(backupFile);
			long expiryAt = System.currentTimeMillis() + (1 * 60 * 1000);
			boolean isAvailable = HttpUtil.isURLAvailable(serverUrl, expiryAt);
			if (isAvailable) {
				if (!StringUtils.isEmpty(serverUrl)) {
					String tokenURL = serverUrl;
					String token = server.generateToken(tokenURL);
					if (StringUtils.isEmpty(token)) {
						throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(getProductName()));
					}
					Map<String, String> headers = new HashMap<String, String>();
					headers.put(decodeString(-13219, 29981), tokenURL);
					Map<String, String> body = new HashMap<String, String>();
					body.put("", decodeString(-13247, 11245));
					body.put(decodeString(-13203, 3859), backupFile);
					body.put(decodeString(-13236, 18352), decodeString(-13218, 1328));
					// Only this decoded suffix and the no-response hint separate the incremental
					// restore request from the full one.
					String postUri = serverUrl + decodeString(-13220, 3184) + token;
					JSONObject responseData = HttpUtil.httpPost(postUri, body, headers);
					if (responseData == null) {
						throw new WebGISException(Messages.NO_RESPONSE.getMessage(serverUrl + decodeString(-13234, 13888)));
					}
					if (responseData.has(decodeString(-13227, -4442))) {
						String status = responseData.getString(decodeString(-13227, -4442));
						response.put(decodeString(-13227, -4442), status);
						// Compares the raw value under the status key. getString has just read the
						// same value as text, so this matches the string compare used in
						// restoreFull.
						if (responseData.get(decodeString(-13227, -4442)).equals(decodeString(-13204, 7423))) {
							System.out.println(Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(),
									backupFile));
							logger.info(Messages.RESTORE_SUCCESS.getMessage(getProductName(), getPublicUrl(),
									backupFile));							
							System.out.println();
							String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
							response.put(decodeString(-13239, 28506), executionTime);
							return response;
						} else {
							response = this.handleError(responseData, response, startTime);
						}
					}
					System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
					logger.error(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
					System.out.println(responseData.toString());
					logger.error(responseData.toString());
					System.out.println();
				}
			} else {
				throw new WebGISException(Messages.NOT_RUN.getMessage(getProductName(), serverUrl));
			}
		} catch (Exception e) {
			// Logged at debug level with the exception, so the stack trace appears only when debug
			// logging is on.
			logger.debug(e.getLocalizedMessage(), e);
			System.out.println(Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			response.put(decodeString(-13242, -31752),
					Messages.RESTORE_FAIL.getMessage(getProductName(), getPublicUrl(), backupFile) + " "
							+ e.getLocalizedMessage());
		}
		String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
		response.put(decodeString(-13239, 28506), executionTime);
		return response;
	}

	/**
	 * Updates the given parameters with the error message from the server
	 * response.
	 * 
	 * @param responseData
	 *            , response message from server
	 * @param parameter
	 *            , initial set of parameters
	 * @param processTime
	 *            , start time used for the execution time
	 * @return the given parameters with updated data.
	 */
	@Override
	protected JSONObject handleError(JSONObject responseData, JSONObject parameter, long processTime) {
		// The factory's debug flag shortens the merged error text to the first array element; see
		// the loop below.
		boolean isDebugEnabled = ComponentDRServiceFactory.debug;		
		// All three conditions must hold, and otherwise the summary is returned untouched. A null
		// summary is returned as null.
		if (responseData != null && parameter != null && responseData.has(decodeString(-13227, -4442))) {
			// Only one status value, compared case-insensitively, triggers the merge. Any other
			// status leaves the summary exactly as the caller built it.
			if (responseData.getString(decodeString(-13227, -4442)).equalsIgnoreCase(decodeString(-13231, 26034))) {
				parameter.put(decodeString(-13227, -4442), ResponseStatus.failure.getName());
				// The messages are read as a JSON array under the message key. A missing or
				// non-array value leaves the caller's earlier message in place.
				JSONArray error = responseData.optJSONArray(decodeString(-13242, -31752));
				if (error != null && error.length() > 0) {
					StringBuilder errorMsg = new StringBuilder();
					// Non-blank entries are joined with no separator. For example, ["a", "", "b"]
					// gives "ab" with debug off.
					for (int i = 0; i < error.length(); i++) {
						String message = error.optString(i);
						if(StringUtils.isNotBlank(message)) {
							errorMsg.append(message);
						}
						// The break runs after the first element whether or not that element was
						// blank. With debug on, ["a", "b"] gives "a", and ["", "b"] gives an empty
						// message.
						if(isDebugEnabled) {
							break;
						}						
					}
					// Replaces the summary's message even when the joined text is empty, provided
					// the array had at least one element.
					parameter.put(decodeString(-13242, -31752), errorMsg.toString());
				}
				// Times the run from the caller's start time. The backup and restore methods
				// recompute this on their failure paths anyway.
				String executionTime = WebGISUtil.getExecutionTime(processTime, null, null);
				parameter.put(decodeString(-13239, 28506), executionTime);
			}
		}
		// Returns the same object it was given, so callers that reassign the result keep using one
		// summary instance.
		return parameter;
	}

	// Decrypts an entry of the string table on first use and caches it.
	private static String decodeString(int key1, int key2) {
		// XOR with 0xffffcc4d and masking to 16 bits turns the first argument into a table index.
		// Callers must pass values that land below 36, the table size.
		int key = (key1 ^ 0xffffcc4d) & 0xffff;
		// Each index is decoded once. Later calls return the cached, interned result.
		if (decodedStrings[key] == null) {
			// The cached encoded entry is copied into a char array, which the loop decodes in
			// place.
			char enc_chars[] = encodedStrings[key].toCharArray();			
			int key3;
			// The low byte of the first encoded character chooses a base value from a 256-way
			// lookup. The default branch covers 255, the only low byte without its own case.
			switch (enc_chars[0] & 0xff) {
			case 0: // '\0'
				key3 = 206;
				break;

			case 1: // '\001'
				key3 = 39;
				break;

			case 2: // '\002'
				key3 = 138;
				break;

			case 3: // '\003'
				key3 = 181;
				break;

			case 4: // '\004'
				key3 = 82;
				break;

			case 5: // '\005'
				key3 = 180;
				break;

			case 6: // '\006'
				key3 = 48;
				break;

			case 7: // '\007'
				key3 = 17;
				break;

			case 8: // '\b'
				key3 = 38;
				break;

			case 9: // '\t'
				key3 = 217;
				break;

			case 10: // '\n'
				key3 = 91;
				break;

			case 11: // '\013'
				key3 = 36;
				break;

			case 12: // '\f'
				key3 = 5;
				break;

			case 13: // '\r'
				key3 = 178;
				break;

			case 14: // '\016'
				key3 = 239;
				break;

			case 15: // '\017'
				key3 = 51;
				break;

			case 16: // '\020'
				key3 = 35;
				break;

			case 17: // '\021'
				key3 = 3;
				break;

			case 18: // '\022'
				key3 = 14;
				break;

			case 19: // '\023'
				key3 = 226;
				break;

			case 20: // '\024'
				key3 = 89;
				break;

			case 21: // '\025'
				key3 = 33;
				break;

			case 22: // '\026'
				key3 = 193;
				break;

			case 23: // '\027'
				key3 = 83;
				break;

			case 24: // '\030'
				key3 = 188;
				break;

			case 25: // '\031'
				key3 = 46;
				break;

			case 26: // '\032'
				key3 = 150;
				break;

			case 27: // '\033'
				key3 = 177;
				break;

			case 28: // '\034'
				key3 = 236;
				break;

			case 29: // '\035'
				key3 = 233;
				break;

			case 30: // '\036'
				key3 = 241;
				break;

			case 31: // '\037'
				key3 = 65;
				break;

			case 32:
				key3 = 174;
				break;

			case 33: // '!'
				key3 = 21;
				break;

			case 34: // '"'
				key3 = 19;
				break;

			case 35: // '#'
				key3 = 79;
				break;

			case 36: // '$'
				key3 = 124;
				break;

			case 37: // '%'
				key3 = 137;
				break;

			case 38: // '&'
				key3 = 80;
				break;

			case 39: // '\''
				key3 = 117;
				break;

			case 40: // '('
				key3 = 134;
				break;

			case 41: // ')'
				key3 = 221;
				break;

			case 42: // '*'
				key3 = 156;
				break;

			case 43: // '+'
				key3 = 243;
				break;

			case 44: // ','
				key3 = 184;
				break;

			case 45: // '-'
				key3 = 248;
				break;

			case 46: // '.'
				key3 = 1;
				break;

			case 47: // '/'
				key3 = 142;
				break;

			case 48: // '0'
				key3 = 198;
				break;

			case 49: // '1'
				key3 = 218;
				break;

			case 50: // '2'
				key3 = 141;
				break;

			case 51: // '3'
				key3 = 15;
				break;

			case 52: // '4'
				key3 = 176;
				break;

			case 53: // '5'
				key3 = 153;
				break;

			case 54: // '6'
				key3 = 229;
				break;

			case 55: // '7'
				key3 = 194;
				break;

			case 56: // '8'
				key3 = 210;
				break;

			case 57: // '9'
				key3 = 41;
				break;

			case 58: // ':'
				key3 = 172;
				break;

			case 59: // ';'
				key3 = 95;
				break;

			case 60: // '<'
				key3 = 45;
				break;

			case 61: // '='
				key3 = 227;
				break;

			case 62: // '>'
				key3 = 207;
				break;

			case 63: // '?'
				key3 = 121;
				break;

			case 64: // '@'
				key3 = 31;
				break;

			case 65: // 'A'
				key3 = 34;
				break;

			case 66: // 'B'
				key3 = 77;
				break;

			case 67: // 'C'
				key3 = 140;
				break;

			case 68: // 'D'
				key3 = 47;
				break;

			case 69: // 'E'
				key3 = 68;
				break;

			case 70: // 'F'
				key3 = 6;
				break;

			case 71: // 'G'
				key3 = 18;
				break;

			case 72: // 'H'
				key3 = 107;
				break;

			case 73: // 'I'
				key3 = 133;
				break;

			case 74: // 'J'
				key3 = 60;
				break;

			case 75: // 'K'
				key3 = 59;
				break;

			case 76: // 'L'
				key3 = 139;
				break;

			case 77: // 'M'
				key3 = 222;
				break;

			case 78: // 'N'
				key3 = 169;
				break;

			case 79: // 'O'
				key3 = 28;
				break;

			case 80: // 'P'
				key3 = 30;
				break;

			case 81: // 'Q'
				key3 = 112;
				break;

			case 82: // 'R'
				key3 = 204;
				break;

			case 83: // 'S'
				key3 = 152;
				break;

			case 84: // 'T'
				key3 = 69;
				break;

			case 85: // 'U'
				key3 = 75;
				break;

			case 86: // 'V'
				key3 = 20;
				break;

			case 87: // 'W'
				key3 = 93;
				break;

			case 88: // 'X'
				key3 = 100;
				break;

			case 89: // 'Y'
				key3 = 50;
				break;

			case 90: // 'Z'
				key3 = 106;
				break;

			case 91: // '['
				key3 = 26;
				break;

			case 92: // '\\'
				key3 = 128;
				break;

			case 93: // ']'
				key3 = 160;
				break;

			case 94: // '^'
				key3 = 246;
				break;

			case 95: // '_'
				key3 = 162;
				break;

			case 96: // '`'
				key3 = 240;
				break;

			case 97: // 'a'
				key3 = 205;
				break;

			case 98: // 'b'
				key3 = 161;
				break;

			case 99: // 'c'
				key3 = 4;
				break;

			case 100: // 'd'
				key3 = 66;
				break;

			case 101: // 'e'
				key3 = 56;
				break;

			case 102: // 'f'
				key3 = 127;
				break;

			case 103: // 'g'
				key3 = 224;
				break;

			case 104: // 'h'
				key3 = 252;
				break;

			case 105: // 'i'
				key3 = 228;
				break;

			case 106: // 'j'
				key3 = 185;
				break;

			case 107: // 'k'
				key3 = 10;
				break;

			case 108: // 'l'
				key3 = 201;
				break;

			case 109: // 'm'
				key3 = 113;
				break;

			case 110: // 'n'
				key3 = 192;
				break;

			case 111: // 'o'
				key3 = 126;
				break;

			case 112: // 'p'
				key3 = 101;
				break;

			case 113: // 'q'
				key3 = 64;
				break;

			case 114: // 'r'
				key3 = 182;
				break;

			case 115: // 's'
				key3 = 86;
				break;

			case 116: // 't'
				key3 = 190;
				break;

			case 117: // 'u'
				key3 = 230;
				break;

			case 118: // 'v'
				key3 = 157;
				break;

			case 119: // 'w'
				key3 = 199;
				break;

			case 120: // 'x'
				key3 = 114;
				break;

			case 121: // 'y'
				key3 = 253;
				break;

			case 122: // 'z'
				key3 = 212;
				break;

			case 123: // '{'
				key3 = 145;
				break;

			case 124: // '|'
				key3 = 103;
				break;

			case 125: // '}'
				key3 = 110;
				break;

			case 126: // '~'
				key3 = 223;
				break;

			case 127: // '\177'
				key3 = 42;
				break;

			case 128: // '\200'
				key3 = 49;
				break;

			case 129: // '\201'
				key3 = 16;
				break;

			case 130: // '\202'
				key3 = 125;
				break;

			case 131: // '\203'
				key3 = 165;
				break;

			case 132: // '\204'
				key3 = 109;
				break;

			case 133: // '\205'
				key3 = 155;
				break;

			case 134: // '\206'
				key3 = 62;
				break;

			case 135: // '\207'
				key3 = 57;
				break;

			case 136: // '\210'
				key3 = 247;
				break;

			case 137: // '\211'
				key3 = 67;
				break;

			case 138: // '\212'
				key3 = 92;
				break;

			case 139: // '\213'
				key3 = 123;
				break;

			case 140: // '\214'
				key3 = 54;
				break;

			case 141: // '\215'
				key3 = 149;
				break;

			case 142: // '\216'
				key3 = 164;
				break;

			case 143: // '\217'
				key3 = 9;
				break;

			case 144: // '\220'
				key3 = 225;
				break;

			case 145: // '\221'
				key3 = 22;
				break;

			case 146: // '\222'
				key3 = 78;
				break;

			case 147: // '\223'
				key3 = 213;
				break;

			case 148: // '\224'
				key3 = 97;
				break;

			case 149: // '\225'
				key3 = 94;
				break;

			case 150: // '\226'
				key3 = 108;
				break;

			case 151: // '\227'
				key3 = 173;
				break;

			case 152: // '\230'
				key3 = 85;
				break;

			case 153: // '\231'
				key3 = 81;
				break;

			case 154: // '\232'
				key3 = 187;
				break;

			case 155: // '\233'
				key3 = 186;
				break;

			case 156: // '\234'
				key3 = 238;
				break;

			case 157: // '\235'
				key3 = 143;
				break;

			case 158: // '\236'
				key3 = 251;
				break;

			case 159: // '\237'
				key3 = 234;
				break;

			case 160:
				key3 = 136;
				break;

			case 161: // '¡'
				key3 = 44;
				break;

			case 162: // '¢'
				key3 = 74;
				break;

			case 163: // '£'
				key3 = 23;
				break;

			case 164: // '¤'
				key3 = 245;
				break;

			case 165: // '¥'
				key3 = 254;
				break;

			case 166: // '¦'
				key3 = 25;
				break;

			case 167: // '§'
				key3 = 130;
				break;

			case 168: // '¨'
				key3 = 99;
				break;

			case 169: // '©'
				key3 = 24;
				break;

			case 170: // 'ª'
				key3 = 61;
				break;

			case 171: // '«'
				key3 = 116;
				break;

			case 172: // '¬'
				key3 = 132;
				break;

			case 173:
				key3 = 88;
				break;

			case 174: // '®'
				key3 = 104;
				break;

			case 175: // '¯'
				key3 = 147;
				break;

			case 176: // '°'
				key3 = 148;
				break;

			case 177: // '±'
				key3 = 220;
				break;

			case 178: // '²'
				key3 = 73;
				break;

			case 179: // '³'
				key3 = 87;
				break;

			case 180: // '´'
				key3 = 179;
				break;

			case 181: // 'µ'
				key3 = 119;
				break;

			case 182: // '¶'
				key3 = 115;
				break;

			case 183: // '·'
				key3 = 122;
				break;

			case 184: // '¸'
				key3 = 70;
				break;

			case 185: // '¹'
				key3 = 53;
				break;

			case 186: // 'º'
				key3 = 215;
				break;

			case 187: // '»'
				key3 = 102;
				break;

			case 188: // '¼'
				key3 = 90;
				break;

			case 189: // '½'
				key3 = 135;
				break;

			case 190: // '¾'
				key3 = 129;
				break;

			case 191: // '¿'
				key3 = 32;
				break;

			case 192: // 'À'
				key3 = 214;
				break;

			case 193: // 'Á'
				key3 = 72;
				break;

			case 194: // 'Â'
				key3 = 37;
				break;

			case 195: // 'Ã'
				key3 = 154;
				break;

			case 196: // 'Ä'
				key3 = 2;
				break;

			case 197: // 'Å'
				key3 = 244;
				break;

			case 198: // 'Æ'
				key3 = 27;
				break;

			case 199: // 'Ç'
				key3 = 219;
				break;

			case 200: // 'È'
				key3 = 183;
				break;

			case 201: // 'É'
				key3 = 255;
				break;

			case 202: // 'Ê'
				key3 = 84;
				break;

			case 203: // 'Ë'
				key3 = 105;
				break;

			case 204: // 'Ì'
				key3 = 232;
				break;

			case 205: // 'Í'
				key3 = 144;
				break;

			case 206: // 'Î'
				key3 = 208;
				break;

			case 207: // 'Ï'
				key3 = 52;
				break;

			case 208: // 'Ð'
				key3 = 235;
				break;

			case 209: // 'Ñ'
				key3 = 11;
				break;

			case 210: // 'Ò'
				key3 = 200;
				break;

			case 211: // 'Ó'
				key3 = 231;
				break;

			case 212: // 'Ô'
				key3 = 146;
				break;

			case 213: // 'Õ'
				key3 = 196;
				break;

			case 214: // 'Ö'
				key3 = 8;
				break;

			case 215: // '×'
				key3 = 7;
				break;

			case 216: // 'Ø'
				key3 = 189;
				break;

			case 217: // 'Ù'
				key3 = 216;
				break;

			case 218: // 'Ú'
				key3 = 166;
				break;

			case 219: // 'Û'
				key3 = 40;
				break;

			case 220: // 'Ü'
				key3 = 131;
				break;

			case 221: // 'Ý'
				key3 = 195;
				break;

			case 222: // 'Þ'
				key3 = 71;
				break;

			case 223: // 'ß'
				key3 = 158;
				break;

			case 224: // 'à'
				key3 = 203;
				break;

			case 225: // 'á'
				key3 = 13;
				break;

			case 226: // 'â'
				key3 = 209;
				break;

			case 227: // 'ã'
				key3 = 12;
				break;

			case 228: // 'ä'
				key3 = 63;
				break;

			case 229: // 'å'
				key3 = 58;
				break;

			case 230: // 'æ'
				key3 = 29;
				break;

			case 231: // 'ç'
				key3 = 170;
				break;

			case 232: // 'è'
				key3 = 43;
				break;

			case 233: // 'é'
				key3 = 197;
				break;

			case 234: // 'ê'
				key3 = 249;
				break;

			case 235: // 'ë'
				key3 = 96;
				break;

			case 236: // 'ì'
				key3 = 111;
				break;

			case 237: // 'í'
				key3 = 120;
				break;

			case 238: // 'î'
				key3 = 175;
				break;

			case 239: // 'ï'
				key3 = 202;
				break;

			case 240: // 'ð'
				key3 = 0;
				break;

			case 241: // 'ñ'
				key3 = 167;
				break;

			case 242: // 'ò'
				key3 = 171;
				break;

			case 243: // 'ó'
				key3 = 250;
				break;

			case 244: // 'ô'
				key3 = 163;
				break;

			case 245: // 'õ'
				key3 = 159;
				break;

			case 246: // 'ö'
				key3 = 168;
				break;

			case 247: // '÷'
				key3 = 118;
				break;

			case 248: // 'ø'
				key3 = 151;
				break;

			case 249: // 'ù'
				key3 = 211;
				break;

			case 250: // 'ú'
				key3 = 191;
				break;

			case 251: // 'û'
				key3 = 55;
				break;

			case 252: // 'ü'
				key3 = 76;
				break;

			case 253: // 'ý'
				key3 = 237;
				break;

			case 254: // 'þ'
				key3 = 242;
				break;

			default:
				key3 = 98;
				break;
			}
			// Two running keys are derived from the second argument's two bytes minus the base,
			// wrapped into 0..255. For example, with a low byte of 16 and a base of 200: 16 − 200
			// = −184, plus 256 gives 72.
			int k = key3;
			int k2 = (key2 & 0xff) - k;
			if (k2 < 0)
				k2 += 256;
			// The high key uses bits 8–15 of the second argument, with the same subtract-and-wrap
			// step.
			int k4 = ((key2 & 0xffff) >>> 8) - k;
			if (k4 < 0)
				k4 += 256;
			// Even positions use the low-byte key and odd positions the high-byte key. Each key
			// changes after use, so the two streams decode independently.
			for (int i = 0; i < enc_chars.length; i++) {
				int i2 = i % 2;
				if (i2 == 0) {
					enc_chars[i] = (char) (enc_chars[i] ^ k2);
					// The key is rotated right by three bits within a byte, then XORed with the
					// character just decoded, so each output depends on all earlier characters at
					// that parity. For example, 72 (01001000) rotates to 9 (00001001) before the
					// XOR.
					k2 = (k2 >>> 3 | k2 << 5) ^ enc_chars[i];
					k2 &= 0xff;
				} else {
					enc_chars[i] = (char) (enc_chars[i] ^ k4);
					k4 = (k4 >>> 3 | k4 << 5) ^ enc_chars[i];
					k4 &= 0xff;
				}
			}

			// Interning makes repeated lookups of the same entry return one shared String
			// instance.
			decodedStrings[key] = (new String(enc_chars)).intern();
		}
		return decodedStrings[key];
	}

	
	/**
	 * Holds the still-encoded string table, filled once by the static initializer and indexed by
	 * decodeString.
	 */
	private static final String[] encodedStrings;
	/**
	 * Parallel cache to encodedStrings. A null slot means that entry has not been decoded yet.
	 */
	private static final String decodedStrings[];

	// Builds the string table from two encoded lines; each chunk after the
	// first is preceded by a character holding its length.
	static {
		// The table has a fixed size of 36. The chunking loop must produce exactly that many
		// entries or the index will overrun.
		String strings[] = new String[36];
		int index = 0;
		String line = "";
		int lineLength = "".length();
		// The first chunk of the first line has a fixed length of 19. Each later chunk takes its
		// length from the character just before it.
		int chunkLength = 19;
		int pos = -1;
		boolean secondLine = false;
		// Runs over the first line, then resets for the second, and stops after the last chunk of
		// the second line.
		while (true) {
			pos++;
			// pos was just advanced past the length character. For example, after a first chunk at
			// 0..18, pos becomes 19, the length is read there, and the next chunk starts at 20.
			String s = line.substring(pos, pos + chunkLength);
			char enc_chars[] = s.toCharArray();
			for (int i = 0; i < enc_chars.length; i++) {
				int k;
				// Applies a seven-value repeating XOR key chosen by position within the chunk. For
				// example, index 8 gives 8 % 7 = 1 and uses 88, and position 6 uses the default
				// value.
				switch (i % 7) {
					case 0:
					{
						k = 46;
						break;
					}
					case 1:
					{
						k = 88;
						break;
					}
					case 2:
					{
						k = 101;
						break;
					}
					case 3:
					{
						k = 108;
						break;
					}
					case 4:
					{
						k = 73;
						break;
					}
					case 5:
					{
						k = 69;
						break;
					}
					default:
					{
						k = 99;
						break;
					}
				}
				// This first layer only turns the stored text into the entries that decodeString
				// later decodes a second time.
				enc_chars[i] = (char) (enc_chars[i] ^ k);
			}
			strings[index++] = (new String(enc_chars)).intern();
			// Moves pos to the character after the chunk, which is either the next length
			// character or the end of the line.
			pos += chunkLength;
			// A length character is read only while pos is still inside the line. Reaching the end
			// moves on to the second line or stops.
			if (pos < lineLength) {
				chunkLength = line.charAt(pos);
				continue;
			}
			// The flag lets the reset below happen once, so the loop ends after the second line's
			// chunks.
			if (secondLine) {
				break;
			}
			// The second line starts with a fixed first-chunk length of 2, and pos is set back to
			// −1 so the next increment starts at 0.
			line = "";
			lineLength = "".length();
			chunkLength = 2;
			pos = -1;
			secondLine = true;
		}

		// Assigned only after the loop has filled every slot, because decodeString reads this
		// array.
		encodedStrings = strings;
		// Created before decodeString is first called on the next line. A null array there would
		// fail the cache check.
		decodedStrings = new String[36];
		// Last in the initializer because it depends on both tables being ready.
		decodedKey = decodeString(-13201, -22454);
	}

}
