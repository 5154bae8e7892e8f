/*
 * Runs the backup (export) and restore (import) of a Portal component through its admin HTTP
 * endpoint and returns a JSON summary of the outcome. The constructor copies the storage settings
 * from the Portal. exportSite checks them for the Amazon S3 or Azure Blob provider, checks the
 * backup location and that the endpoint is up, gets a token, posts form parameters and then reads
 * the returned status. importSite takes the same path with a file location and a smaller form.
 * Most JSON keys, form field names and URL suffixes come from decodeString, which decodes entries
 * of the static table built in the static initializer and caches them.
 */
package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.discovery.security.CryptographerV2;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.CredentialType;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.component.BaseComponent;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The admin URL, public URL, product name, backup location, backup/restore mode, token headers and
 * handleError are not declared here, so they come from WebGISComponentDRService or its ancestors.
 */
public class PortalDRService extends WebGISComponentDRService {
	/**
	 * Set once in the static initializer from table entries, after the table arrays are assigned.
	 */
	private static final String backupRestoreKeyName;
	private static final String backupRestoreValueName;
	private static final Logger log;
	/**
	 * Shared by every instance. It is used only to decrypt an Azure access key when the connection
	 * JSON flags that key as encrypted.
	 */
	private static final CryptographerV2 cryptographer;
	private final String backupBucket;
	private final String portalBackupS3Region;
	private final String portalBlobUrl;
	/**
	 * Only the reference is final. exportSite can write a decrypted key back into this same
	 * object, and the change stays for later calls on this instance.
	 */
	private final JSONObject portalBlobConnectionJSON;
	private final Portal.PortalProvider portalProvider;
	private final Portal portal;
	/**
	 * Raw table filled by the static initializer. decodeString reads it by index and never changes
	 * it.
	 */
	private static final String[] strings;
	/**
	 * Per-index cache of decoded results, sized to match the raw table. An entry stays null until
	 * decodeString first asks for that index.
	 */
	private static final String[] decodedStrings;

	// Unpacks the encoded string table read by decodeString, then sets up the remaining statics.
	static {
		// Each decoded segment takes the next slot in order. Both passes below write into this one
		// array, so the second pass continues at the slot after the last one the first pass
		// filled.
		String[] values = new String[66];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// The first segment's length is fixed. After that, each segment's length is read from the
		// single character that follows the previous segment.
		char segmentLength = 17;
		// Starts at -1 so that the pre-increment in the substring call reads the first segment
		// from index 0.
		int position = -1;
		int key = 100;
		while (true) {
			// Tracing the positions: the first segment covers indexes 0 to 16 and position then
			// moves to 17, where the next length character is read. If that character has value 5,
			// the pre-increment takes the next segment from 18 to 22.
			char[] chars = data.substring(++position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// The mask repeats every seven characters. Positions 0 and 6 of each cycle use the
				// same value.
				switch (index % 7) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 46;
					break;
				case 2:
					mask = 68;
					break;
				case 3:
					mask = 124;
					break;
				case 4:
					mask = 95;
					break;
				case 5:
					mask = 90;
					break;
				default:
					mask = 35;
					break;
				}
				// Each character is XORed with the pass key combined with the positional mask, so
				// the same raw character decodes differently depending on its position and on the
				// pass.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			// Interning lets equal decoded strings share one instance.
			values[count++] = new String(chars).intern();
			// Moves past the segment just read. If more data remains, the character at the new
			// position gives the next segment's length.
			if ((position += segmentLength) < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			// The loop ends only when the second pass, marked by its key, runs out of data. When
			// the first pass runs out, the code falls through to load the second buffer with its
			// own key and starting length.
			if (key == 10) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = 8;
			position = -1;
			key = 10;
		}
		// Both arrays must be assigned before the decodeString calls below, because decodeString
		// reads both. Moving those calls above this point would leave them reading null arrays.
		strings = values;
		decodedStrings = new String[66];
		backupRestoreKeyName = decodeString(-7579, 495);
		backupRestoreValueName = decodeString(-7613, -4536);
		log = LoggerFactory.getLogger(PortalDRService.class);
		cryptographer = new CryptographerV2();
	}
	
	/**
	 * Settings are read from the Portal once, here. Changes made to the Portal later are not seen
	 * by this instance.
	 */
	public PortalDRService(Portal portal) throws Exception {
		super(portal);
		this.backupBucket = portal.getBackupBucket();
		this.portalBackupS3Region = portal.getPortalBackupS3Region();
		this.portalBlobUrl = portal.getPortalBlobUrl();
		this.portalBlobConnectionJSON = portal.getPortalBlobConnectionJSON();
		this.portalProvider = portal.getPortalProvider();
		this.portal = portal;
	}
	
	@Override
	public JSONObject exportSite() throws Exception {
		String folder = null;
		long backupSize = 0L;
		String componentUrl = getAdminUrl();
		String publicUrl = getPublicUrl();
		String productName = getProductName();
		String factoryKey = ComponentDRServiceFactory.getFactoryKey();
		String location = WebGISUtil.replaceBackwardSlash(getBackupLocation());
		BackupRestoreMode backupRestoreMode = getBackupRestoreMode();
		long startTime = System.currentTimeMillis();
		JSONObject jsonResult = new JSONObject();
		// Seeds the result with the failure status name and an empty second entry before any check
		// runs. An exception thrown by a validation step therefore still leaves a failure result.
		jsonResult.put(decodeString(-7554, 2788), ResponseStatus.failure.getName());
		jsonResult.put(decodeString(-7575, 6547), "");
		JSONObject requestResponse = null;
		
		try {
			// An empty admin URL stops the export before any provider check, file system change or
			// network call.
			if (StringUtils.isEmpty(componentUrl)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
			}
			jsonResult.put(decodeString(-7655, -13638), componentUrl);
			jsonResult.put(decodeString(-7614, 2819), getPublicUrl());
			// Any exception from this chain, as from any later step, is caught by the method's
			// catch block and turned into a failure message.
			String componentType = this.portal.getComponentType().getName();
			if (StringUtils.isNotEmpty(componentType)) {
				jsonResult.put(decodeString(-7577, 6426), componentType);
			}
			
			// For S3, both the bucket and the region must be non-empty. These checks run before
			// the location checks, so missing provider settings are reported first.
			if (this.portalProvider == Portal.PortalProvider.AmazonS3) {
				if (StringUtils.isEmpty(this.backupBucket)) {
					throw new WebGISException(
							Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(-7585, 14723)));
				}
				
				if (StringUtils.isEmpty(this.portalBackupS3Region)) {
					throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeString(-7588, -6431)));
				}
			}
			
			// For Azure Blob, the connection JSON must be present with at least one entry, and the
			// blob URL must be non-empty. The individual credential fields are checked later,
			// while the form is built.
			if (this.portalProvider == Portal.PortalProvider.AzureBlob) {
				if (this.portalBlobConnectionJSON == null || this.portalBlobConnectionJSON.length() == 0) {
					throw new WebGISException(
							Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-7593, 26147)));
				}

				if (StringUtils.isEmpty(this.portalBlobUrl)) {
					throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-7605, -3643)));
				}
			}
			
			if (StringUtils.isEmpty(location)) {
				throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
			}
			
			// Only for a file-based location config: missing directories are created before the
			// directory is validated. Any other config passes the location to the endpoint
			// unchecked.
			if (this.portal.isFileLocationConfig()) {
				Path path = Paths.get(location);
				if (!path.toFile().exists()) {
					Files.createDirectories(path);
				}
				ValidationUtil.validateDirectory(location);
			}
			
			// The timeout is an absolute deadline, not a duration. A call at 1,000,000 ms passes
			// 1,060,000, which is one minute later.
			long timeout = System.currentTimeMillis() + 60000L;
			if (!HttpUtil.isURLAvailable(componentUrl, timeout)) {
				throw new WebGISException(Messages.NOT_RUN.getMessage(productName, componentUrl));
			}
			
			// The admin URL is already known to be non-empty at this point, because the first
			// check threw otherwise.
			if (!StringUtils.isEmpty(componentUrl)) {
				String url = componentUrl;
				// The token is generated against the admin URL. An empty token aborts the export
				// before any request is sent.
				String token = this.portal.generateToken(url);
				
				if (StringUtils.isEmpty(token)) {
					throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(productName));
				}
				
				Map<String, String> headers = getTokenHeaders(token);
				// Adds one more header, whose value is the admin URL, to the token headers from
				// the superclass.
				headers.put(decodeString(-7600, -24549), url);
				Map<String, String> formParams = new HashMap<String, String>();
				// This entry uses a literal empty key, unlike the other form fields, whose names
				// come from the table.
				formParams.put("", decodeString(-7590, -23748));
				formParams.put(decodeString(-7559, 27338), location);
				formParams.put(decodeString(-7596, 22031), this.portal.getLocationConfig());
				formParams.put(decodeString(-7555, -26973), decodeString(-7561, -7427));
				
				// The mode field is sent only when a mode is configured. Otherwise the endpoint
				// gets no value for it.
				if (backupRestoreMode != null) {
					formParams.put(decodeString(-7656, 12920), backupRestoreMode.name());
				}
				
				if (this.portalProvider == Portal.PortalProvider.AmazonS3) {
					formParams.put(decodeString(-7606, 22128), this.backupBucket);
					formParams.put(decodeString(-7580, 26160), this.portalBackupS3Region);
				} else if (this.portalProvider == Portal.PortalProvider.AzureBlob) {
					if (this.portalBlobConnectionJSON != null && this.portalBlobConnectionJSON.length() > 0) {
						// ACCESS_KEY is the default when the connection JSON lacks the entry
						// checked just below.
						CredentialType credentialType = CredentialType.ACCESS_KEY;
						
						if (this.portalBlobConnectionJSON.has(decodeString(-7595, -22965))) {
							credentialType = CredentialType.fromValue(this.portalBlobConnectionJSON.optString(decodeString(-7603, 13244)));
						}
						
						// The credential type decides which fields must be non-empty. Service
						// principal needs three values. User-assigned identity needs none when a
						// factory key is set. SAS token needs one value. Any other type,
						// ACCESS_KEY included, needs the access key and may decrypt it.
						switch (credentialType) {
						case SERVICE_PRINCIPAL:
							
							String clientId = this.portalBlobConnectionJSON.optString(decodeString(-7602, 20410));
							
							if (StringUtils.isEmpty(clientId)) {
								throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY
										.getMessage(decodeString(-7573, -14913)));
							}
							
							String clientSecret = this.portalBlobConnectionJSON.optString(decodeString(-7566, 15013));
							
							if (StringUtils.isEmpty(clientSecret)) {
								throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY
										.getMessage(decodeString(-7571, 5579)));
							}
							
							String tenantId = this.portalBlobConnectionJSON.optString(decodeString(-7562, 30835));
							
							if (StringUtils.isEmpty(tenantId)) {
								throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY
										.getMessage(decodeString(-7563, -15717)));
							}
							
							break;
						case USER_ASSIGNED_IDENTITY:
							// factoryKey was read once at the start of the method, so a change to
							// the factory key during the export does not affect this branch.
							if (factoryKey != null) {
								break;
							}
							// without a factory key the SAS token check below applies as well
						case SAS_TOKEN:
							String accessToken = this.portalBlobConnectionJSON.optString(decodeString(-7567, -19276));
							
							if (StringUtils.isEmpty(accessToken)) {
								throw new WebGISException(
										Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-7557, -20191)));
							}
							break;
						default:
							String accessKey = this.portalBlobConnectionJSON.optString(decodeString(-7612, -18871));
							
							if (StringUtils.isEmpty(accessKey)) {
								throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeString(-7572, -1065)));
							}
							
							// org.json's optBoolean gives false for a missing entry, so decryption
							// happens only when the flag is present and true.
							boolean isEncrypted = this.portalBlobConnectionJSON.optBoolean(decodeString(-7553, -3927));
							
							if (StringUtils.isNotEmpty(accessKey) && isEncrypted) {
								// The decrypted value replaces the stored one in the instance's
								// connection JSON, and a flag entry is set to false. Because the
								// JSON is serialized afterwards, the posted form carries the
								// decrypted value.
								this.portalBlobConnectionJSON.put(decodeString(-7572, -1065), cryptographer.decrypt(accessKey));
								this.portalBlobConnectionJSON.put(decodeString(-7601, -9425), false);
							}
						}
					}
					
					// Serialized only after the switch, so any decryption above is included. The
					// blob URL travels as a separate field.
					formParams.put(decodeString(-7570, -14796), this.portalBlobConnectionJSON.toString());
					formParams.put(decodeString(-7591, 12483), this.portalBlobUrl);
				}
				
				String requestUrl = componentUrl + decodeString(-7609, -16723);
				// A null response is treated as a failure of its own, and is not read as a status.
				requestResponse = HttpUtil.httpPost(requestUrl, formParams, headers);
				if (requestResponse == null) {
					throw new WebGISException(Messages.NO_RESPONSE.getMessage(componentUrl + decodeString(-7568, 29096)));
				}
				log.debug(decodeString(-7589, -19000) + requestResponse);
				
				// The label lets the empty-folder case leave the success branch early and fall
				// through to the error handling below.
				statusCheck:
				if (requestResponse.has(decodeString(-7564, -20774))) {
					// The returned status is copied into the result before it is compared, so even
					// a status that is not accepted ends up in what the caller receives.
					String exportStatus = requestResponse.getString(decodeString(-7564, -20774));
					jsonResult.put(decodeString(-7564, -20774), exportStatus);
					
					// Only these two status values enter the success branch. Any other status, or
					// a missing one, goes to the error handling after the block.
					if ((exportStatus.equals(decodeString(-7586, -5160))) || (exportStatus.equals(decodeString(-7611, 28178)))) {
						if (requestResponse.has(decodeString(-7597, -4176))) {
							folder = requestResponse.optString(decodeString(-7597, -4176));
						}
						if (requestResponse.has(decodeString(-7583, -2382))) {
							backupSize = requestResponse.optLong(decodeString(-7598, 26411));
						}
						
						// If no folder came back, the status is overwritten with failure and a
						// file-not-accessible message is recorded. With a factory key, the code
						// jumps out of the labeled block. Without one, it goes on to report and
						// returns from the success branch with the failure status kept.
						if (StringUtils.isEmpty(folder)) {
							jsonResult.put(decodeString(-7564, -20774), ResponseStatus.failure.getName());
							System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(productName, location));
							jsonResult.put(decodeString(-7604, 30967),
									Messages.BACKUP_FILE_NOT_ACCESS.getMessage(productName, location));
							if (factoryKey != null) {
								break statusCheck;
							}
						}
						if (exportStatus.equals(decodeString(-7584, 16119))) {
							System.out
									.println(Messages.BACKUP_SUCCESS.getMessage(productName, publicUrl, folder));
							log.info(Messages.BACKUP_SUCCESS.getMessage(productName, publicUrl, folder));
						} else if (exportStatus.equals(decodeString(-7556, -3939))) {
							System.out.println(Messages.BACKUP_SUCCESS_WITH_WARNING.getMessage(productName, publicUrl));
							log.warn(Messages.BACKUP_SUCCESS_WITH_WARNING.getMessage(productName, publicUrl));
						}
						
						// Each non-empty entry is printed. For the warning status it is also
						// stored in the result, where the last one wins, and logged at warn level.
						// Without a factory key, the loop stops after index 0 whether or not that
						// entry was empty: an array of three yields only its first element.
						JSONArray errorArray = requestResponse.optJSONArray(decodeString(-7604, 30967));
						if ((errorArray != null) && (errorArray.length() > 0)) {
							for (int i = 0; i < errorArray.length(); i++) {
								String err = errorArray.optString(i);
								if (StringUtils.isNotEmpty(err)) {
									System.out.println(err);
									if (exportStatus.equals(decodeString(-7556, -3939))) {
										jsonResult.put(decodeString(-7604, 30967), err);
										log.warn(err);
										if (factoryKey == null) {
											log.info(err);
										}
									} else {
										log.info(err);
									}
								}
								if (factoryKey == null) {
									break;
								}
							}
						}
						System.out.println();
						// The folder is always written here, even when empty. The size is written
						// only when it is positive.
						jsonResult.put(decodeString(-7597, -4176), folder);
						if (backupSize > 0L) {
							jsonResult.put(decodeString(-7598, 26411), backupSize);
						}
						String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
						jsonResult.put(decodeString(-7607, 32738), executionTime);
						// Returning here skips the factory-key reset at the end of the method, so
						// that reset happens only on the failure paths.
						return jsonResult;
					}
				}
				
				// When the response has an error entry, handleError builds a new result that
				// replaces the one assembled so far. The failure is then printed and logged in
				// every case.
				if (requestResponse.has(decodeString(-7582, -15963))) {
					jsonResult = handleError(requestResponse, jsonResult, startTime, WebGISRequestType.EXPORT);
				}
				System.out.println(Messages.BACKUP_FAIL.getMessage(productName, publicUrl));
				System.out.println(requestResponse.toString());
				System.out.println();
				log.error(Messages.BACKUP_FAIL.getMessage(productName, publicUrl));
				log.error(requestResponse.toString());
			}
		} catch (Exception e) {
			// The raw response is logged only if the request got that far. Errors raised during
			// validation have no response to log.
			if (requestResponse != null) {
				log.error(Messages.REQUEST_RESPONSE.getMessage(componentUrl + decodeString(-7568, 29096), requestResponse));
			}
			System.out.println(Messages.BACKUP_FAIL.getMessage(productName, publicUrl));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			// The exception text is added after the failure message. The status keeps its last
			// value: the seeded failure, or the status copied from the response if the exception
			// came later.
			jsonResult.put(decodeString(-7604, 30967),
					Messages.BACKUP_FAIL.getMessage(productName, publicUrl) + " " + e.getLocalizedMessage());
		}
		
		String executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
		jsonResult.put(decodeString(-7578, -9327), executionTime);
		// On the failure paths, when a shared key exists, the factory key is set to an empty
		// string. The success return skips this step.
		if (BaseComponent.getSharedKey() != null) {
			ComponentDRServiceFactory.setFactoryKey("");
		}
		return jsonResult;
	}
	
	@Override
	public JSONObject importSite() throws Exception {
		String factoryKey = ComponentDRServiceFactory.getFactoryKey();
		String componentUrl = getAdminUrl();
		String publicUrl = getPublicUrl();
		String productName = getProductName();
		String location = WebGISUtil.replaceBackwardSlash(getBackupLocation());
		BackupRestoreMode backupRestoreMode = getBackupRestoreMode();
		JSONObject jsonResult = new JSONObject();
		// Seeded with the failure status name and an empty message, so every early exit reports
		// failure.
		jsonResult.put(decodeString(-7564, -20774), ResponseStatus.failure.getName());
		jsonResult.put(decodeString(-7604, 30967), "");
		long startTime = System.currentTimeMillis();
		JSONObject requestResponse = null;
		try {
			if (StringUtils.isEmpty(componentUrl)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(productName));
			}
			jsonResult.put(decodeString(-7610, -16890), componentUrl);
			jsonResult.put(decodeString(-7587, 19333), getPublicUrl());
			String componentType = this.portal.getComponentType().getName();
			if (StringUtils.isNotEmpty(componentType)) {
				jsonResult.put(decodeString(-7594, 13584), componentType);
			}
			// An empty location aborts with the file-empty message before the URL availability
			// check.
			if (StringUtils.isEmpty(location)) {
				throw new WebGISException(Messages.FILE_EMPTY.getMessage());
			}
			// For a file-based config, missing directories along the path are created first.
			// validateFile then decides whether the location is usable.
			if (this.portal.isFileLocationConfig()) {
				Path path = Paths.get(location);
				if (!path.toFile().exists()) {
					Files.createDirectories(path);
				}
				ValidationUtil.validateFile(location);
			}
			// As in export, the timeout is an absolute deadline one minute after this moment.
			long timeout = System.currentTimeMillis() + 60000L;
			if (!HttpUtil.isURLAvailable(componentUrl, timeout)) {
				throw new WebGISException(Messages.NOT_RUN.getMessage(productName, componentUrl));
			}
			if (!StringUtils.isEmpty(componentUrl)) {
				String url = componentUrl;
				String token = this.portal.generateToken(url);
				if (StringUtils.isEmpty(token)) {
					throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(productName));
				}
				Map<String, String> headers = getTokenHeaders(token);
				headers.put(decodeString(-7615, -9756), url);
				Map<String, String> formParams = new HashMap<String, String>();
				// Like export, the first form entry uses a literal empty key.
				formParams.put("", decodeString(-7592, -23776));
				formParams.put(decodeString(-7597, -4176), location);
				formParams.put(decodeString(-7581, 3454), this.portal.getLocationConfig());
				formParams.put(decodeString(-7574, 18364), decodeString(-7616, -23142));
				if (backupRestoreMode != null) {
					formParams.put(decodeString(-7560, -18259), backupRestoreMode.name());
				}
				String requestUrl = componentUrl + decodeString(-7576, -11423);
				requestResponse = HttpUtil.httpPost(requestUrl, formParams, headers);
				if (requestResponse == null) {
					throw new WebGISException(Messages.NO_RESPONSE.getMessage(componentUrl + decodeString(-7608, 23554)));
				}
				log.debug(decodeString(-7569, -12100) + requestResponse);
				if (requestResponse.has(decodeString(-7564, -20774))) {
					String importStatus = requestResponse.getString(decodeString(-7564, -20774));
					jsonResult.put(decodeString(-7564, -20774), importStatus);
					// Either accepted status prints and logs the restore-success message with the
					// location before any returned errors are reported.
					if ((importStatus.equals(decodeString(-7584, 16119))) || (importStatus.equals(decodeString(-7556, -3939)))) {
						System.out.println(Messages.RESTORE_SUCCESS.getMessage(productName, publicUrl, location));
						log.info(Messages.RESTORE_SUCCESS.getMessage(productName, publicUrl, location));
						JSONArray errorArray = requestResponse.optJSONArray(decodeString(-7604, 30967));
						if ((errorArray != null) && (errorArray.length() > 0)) {
							for (int i = 0; i < errorArray.length(); i++) {
								String err = errorArray.optString(i);
								if (StringUtils.isNotEmpty(err)) {
									System.out.println(err);
									// With the warning status and no factory key, the shared key
									// is set to an empty string before the entry is logged. This
									// happens at most once, because the loop stops after its first
									// element in that case.
									if (importStatus.equals(decodeString(-7556, -3939))) {
										log.warn(err);
										if (factoryKey == null) {
											BaseComponent.setSharedKey("");
											log.info(err);
										}
									} else {
										log.info(err);
									}
								}
								if (factoryKey == null) {
									break;
								}
							}
						}
						System.out.println();
						// The early return records the total execution time itself, because it
						// skips the shared ending below.
						String totalExecutionTime = WebGISUtil.getExecutionTime(startTime, null, null);
						jsonResult.put(decodeString(-7578, -9327), totalExecutionTime);
						return jsonResult;
					}
				}

				// handleError replaces the result first. The error object is then read again to
				// spot an expired token.
				if (requestResponse.has(decodeString(-7565, -32565))) {
					jsonResult = handleError(requestResponse, jsonResult, startTime, WebGISRequestType.IMPORT);
					log.debug(decodeString(-7558, -10482) + jsonResult);

					// org.json's getJSONObject throws if the entry is not a JSON object. That
					// exception is caught below and turned into a restore-failure message.
					JSONObject json_error = requestResponse.getJSONObject(decodeString(-7565, -32565));
					if ((json_error != null) && (json_error.length() > 0)) {
						int errorCode = json_error.optInt(decodeString(-7599, -17574));
						// Code 498 is treated as an expired token, as the message printed here
						// shows.
						if (errorCode == 498) {
							long currentExecutionTime = System.currentTimeMillis() - startTime;
							// The hint is twice the time already spent, truncated to whole
							// minutes. After 90,000 ms it shows 3 minutes. After 50,000 ms,
							// doubling gives 100,000 ms, which shows 1 minute.
							long timeInMin = TimeUnit.MILLISECONDS.toMinutes(currentExecutionTime * 2L);
							System.out.println(Messages.IMPORT_SITE_TOKEN_EXPIRED.getMessage(Long.valueOf(timeInMin)));
							System.out.println();
						}
					}
				}
				System.out.println(Messages.RESTORE_FAIL.getMessage(productName, publicUrl, location));
				System.out.println(requestResponse.toString());
				System.out.println();
				log.error(Messages.RESTORE_FAIL.getMessage(productName, publicUrl, location));
				log.error(requestResponse.toString());
			}
		} catch (Exception e) {
			if (requestResponse != null) {
				log.error(Messages.REQUEST_RESPONSE.getMessage(componentUrl + decodeString(-7608, 23554), requestResponse));
			}
			System.out.println(Messages.RESTORE_FAIL.getMessage(productName, publicUrl, location));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			jsonResult.put(decodeString(-7604, 30967), Messages.RESTORE_FAIL.getMessage(productName, publicUrl, location) + " "
					+ e.getLocalizedMessage());
		}
		
		// Unlike export, import does not reset the factory key at the end.
		String totalExecutionTime = WebGISUtil.getExecutionTime(startTime, null, null);
		jsonResult.put(decodeString(-7578, -9327), totalExecutionTime);
		return jsonResult;
	}
	/**
	 * Maps an encoded index to a table entry, decodes it with a seed, and caches the result by
	 * index. The seed matters only on the first call for an index: any later call returns the
	 * cached string whatever seed it passes.
	 */
	private static String decodeString(int key, int seed) {
		String originalString = null;
		// XORing with the constant and keeping the low 16 bits gives the slot used in both arrays.
		// A value outside the table's 66 slots would throw ArrayIndexOutOfBoundsException.
		key = (key ^ 0xFFFFE259) & 0xFFFF;
		if (decodedStrings[key] == null) {
			char[] strChar = strings[key].toCharArray();
			int pValue;
			// The low byte of the entry's first raw character picks the starting value from a
			// fixed table. Bytes 0 to 254 have their own cases, and 255 falls to the default.
			switch (strChar[0] & 0xFF) {
			case 0:
				pValue = 168;
				break;
			case 1:
				pValue = 26;
				break;
			case 2:
				pValue = 57;
				break;
			case 3:
				pValue = 38;
				break;
			case 4:
				pValue = 158;
				break;
			case 5:
				pValue = 39;
				break;
			case 6:
				pValue = 191;
				break;
			case 7:
				pValue = 234;
				break;
			case 8:
				pValue = 126;
				break;
			case 9:
				pValue = 103;
				break;
			case 10:
				pValue = 187;
				break;
			case 11:
				pValue = 229;
				break;
			case 12:
				pValue = 31;
				break;
			case 13:
				pValue = 221;
				break;
			case 14:
				pValue = 98;
				break;
			case 15:
				pValue = 246;
				break;
			case 16:
				pValue = 182;
				break;
			case 17:
				pValue = 238;
				break;
			case 18:
				pValue = 195;
				break;
			case 19:
				pValue = 181;
				break;
			case 20:
				pValue = 207;
				break;
			case 21:
				pValue = 110;
				break;
			case 22:
				pValue = 107;
				break;
			case 23:
				pValue = 117;
				break;
			case 24:
				pValue = 111;
				break;
			case 25:
				pValue = 180;
				break;
			case 26:
				pValue = 201;
				break;
			case 27:
				pValue = 60;
				break;
			case 28:
				pValue = 184;
				break;
			case 29:
				pValue = 47;
				break;
			case 30:
				pValue = 58;
				break;
			case 31:
				pValue = 248;
				break;
			case 32:
				pValue = 136;
				break;
			case 33:
				pValue = 193;
				break;
			case 34:
				pValue = 83;
				break;
			case 35:
				pValue = 122;
				break;
			case 36:
				pValue = 118;
				break;
			case 37:
				pValue = 77;
				break;
			case 38:
				pValue = 72;
				break;
			case 39:
				pValue = 96;
				break;
			case 40:
				pValue = 59;
				break;
			case 41:
				pValue = 152;
				break;
			case 42:
				pValue = 27;
				break;
			case 43:
				pValue = 251;
				break;
			case 44:
				pValue = 206;
				break;
			case 45:
				pValue = 12;
				break;
			case 46:
				pValue = 137;
				break;
			case 47:
				pValue = 192;
				break;
			case 48:
				pValue = 94;
				break;
			case 49:
				pValue = 154;
				break;
			case 50:
				pValue = 224;
				break;
			case 51:
				pValue = 89;
				break;
			case 52:
				pValue = 45;
				break;
			case 53:
				pValue = 91;
				break;
			case 54:
				pValue = 4;
				break;
			case 55:
				pValue = 101;
				break;
			case 56:
				pValue = 252;
				break;
			case 57:
				pValue = 127;
				break;
			case 58:
				pValue = 85;
				break;
			case 59:
				pValue = 36;
				break;
			case 60:
				pValue = 106;
				break;
			case 61:
				pValue = 73;
				break;
			case 62:
				pValue = 28;
				break;
			case 63:
				pValue = 35;
				break;
			case 64:
				pValue = 128;
				break;
			case 65:
				pValue = 121;
				break;
			case 66:
				pValue = 43;
				break;
			case 67:
				pValue = 213;
				break;
			case 68:
				pValue = 162;
				break;
			case 69:
				pValue = 7;
				break;
			case 70:
				pValue = 161;
				break;
			case 71:
				pValue = 16;
				break;
			case 72:
				pValue = 186;
				break;
			case 73:
				pValue = 104;
				break;
			case 74:
				pValue = 138;
				break;
			case 75:
				pValue = 254;
				break;
			case 76:
				pValue = 131;
				break;
			case 77:
				pValue = 200;
				break;
			case 78:
				pValue = 115;
				break;
			case 79:
				pValue = 86;
				break;
			case 80:
				pValue = 239;
				break;
			case 81:
				pValue = 132;
				break;
			case 82:
				pValue = 53;
				break;
			case 83:
				pValue = 63;
				break;
			case 84:
				pValue = 109;
				break;
			case 85:
				pValue = 148;
				break;
			case 86:
				pValue = 18;
				break;
			case 87:
				pValue = 167;
				break;
			case 88:
				pValue = 9;
				break;
			case 89:
				pValue = 40;
				break;
			case 90:
				pValue = 205;
				break;
			case 91:
				pValue = 185;
				break;
			case 92:
				pValue = 146;
				break;
			case 93:
				pValue = 141;
				break;
			case 94:
				pValue = 215;
				break;
			case 95:
				pValue = 171;
				break;
			case 96:
				pValue = 232;
				break;
			case 97:
				pValue = 51;
				break;
			case 98:
				pValue = 22;
				break;
			case 99:
				pValue = 216;
				break;
			case 100:
				pValue = 84;
				break;
			case 101:
				pValue = 151;
				break;
			case 102:
				pValue = 20;
				break;
			case 103:
				pValue = 41;
				break;
			case 104:
				pValue = 153;
				break;
			case 105:
				pValue = 236;
				break;
			case 106:
				pValue = 247;
				break;
			case 107:
				pValue = 227;
				break;
			case 108:
				pValue = 230;
				break;
			case 109:
				pValue = 226;
				break;
			case 110:
				pValue = 212;
				break;
			case 111:
				pValue = 129;
				break;
			case 112:
				pValue = 209;
				break;
			case 113:
				pValue = 120;
				break;
			case 114:
				pValue = 66;
				break;
			case 115:
				pValue = 147;
				break;
			case 116:
				pValue = 74;
				break;
			case 117:
				pValue = 218;
				break;
			case 118:
				pValue = 140;
				break;
			case 119:
				pValue = 52;
				break;
			case 120:
				pValue = 164;
				break;
			case 121:
				pValue = 46;
				break;
			case 122:
				pValue = 25;
				break;
			case 123:
				pValue = 78;
				break;
			case 124:
				pValue = 0;
				break;
			case 125:
				pValue = 202;
				break;
			case 126:
				pValue = 67;
				break;
			case 127:
				pValue = 11;
				break;
			case 128:
				pValue = 29;
				break;
			case 129:
				pValue = 241;
				break;
			case 130:
				pValue = 133;
				break;
			case 131:
				pValue = 169;
				break;
			case 132:
				pValue = 165;
				break;
			case 133:
				pValue = 130;
				break;
			case 134:
				pValue = 80;
				break;
			case 135:
				pValue = 188;
				break;
			case 136:
				pValue = 173;
				break;
			case 137:
				pValue = 19;
				break;
			case 138:
				pValue = 157;
				break;
			case 139:
				pValue = 17;
				break;
			case 140:
				pValue = 145;
				break;
			case 141:
				pValue = 156;
				break;
			case 142:
				pValue = 68;
				break;
			case 143:
				pValue = 225;
				break;
			case 144:
				pValue = 21;
				break;
			case 145:
				pValue = 235;
				break;
			case 146:
				pValue = 176;
				break;
			case 147:
				pValue = 196;
				break;
			case 148:
				pValue = 199;
				break;
			case 149:
				pValue = 250;
				break;
			case 150:
				pValue = 34;
				break;
			case 151:
				pValue = 204;
				break;
			case 152:
				pValue = 124;
				break;
			case 153:
				pValue = 82;
				break;
			case 154:
				pValue = 23;
				break;
			case 155:
				pValue = 242;
				break;
			case 156:
				pValue = 8;
				break;
			case 157:
				pValue = 189;
				break;
			case 158:
				pValue = 56;
				break;
			case 159:
				pValue = 55;
				break;
			case 160:
				pValue = 194;
				break;
			case 161:
				pValue = 88;
				break;
			case 162:
				pValue = 231;
				break;
			case 163:
				pValue = 203;
				break;
			case 164:
				pValue = 245;
				break;
			case 165:
				pValue = 14;
				break;
			case 166:
				pValue = 172;
				break;
			case 167:
				pValue = 243;
				break;
			case 168:
				pValue = 174;
				break;
			case 169:
				pValue = 170;
				break;
			case 170:
				pValue = 6;
				break;
			case 171:
				pValue = 144;
				break;
			case 172:
				pValue = 135;
				break;
			case 173:
				pValue = 255;
				break;
			case 174:
				pValue = 119;
				break;
			case 175:
				pValue = 76;
				break;
			case 176:
				pValue = 211;
				break;
			case 177:
				pValue = 100;
				break;
			case 178:
				pValue = 197;
				break;
			case 179:
				pValue = 90;
				break;
			case 180:
				pValue = 50;
				break;
			case 181:
				pValue = 1;
				break;
			case 182:
				pValue = 44;
				break;
			case 183:
				pValue = 233;
				break;
			case 184:
				pValue = 93;
				break;
			case 185:
				pValue = 15;
				break;
			case 186:
				pValue = 3;
				break;
			case 187:
				pValue = 223;
				break;
			case 188:
				pValue = 61;
				break;
			case 189:
				pValue = 208;
				break;
			case 190:
				pValue = 219;
				break;
			case 191:
				pValue = 54;
				break;
			case 192:
				pValue = 33;
				break;
			case 193:
				pValue = 71;
				break;
			case 194:
				pValue = 79;
				break;
			case 195:
				pValue = 49;
				break;
			case 196:
				pValue = 142;
				break;
			case 197:
				pValue = 5;
				break;
			case 198:
				pValue = 237;
				break;
			case 199:
				pValue = 30;
				break;
			case 200:
				pValue = 97;
				break;
			case 201:
				pValue = 175;
				break;
			case 202:
				pValue = 65;
				break;
			case 203:
				pValue = 253;
				break;
			case 204:
				pValue = 177;
				break;
			case 205:
				pValue = 108;
				break;
			case 206:
				pValue = 244;
				break;
			case 207:
				pValue = 105;
				break;
			case 208:
				pValue = 217;
				break;
			case 209:
				pValue = 179;
				break;
			case 210:
				pValue = 159;
				break;
			case 211:
				pValue = 190;
				break;
			case 212:
				pValue = 102;
				break;
			case 213:
				pValue = 240;
				break;
			case 214:
				pValue = 155;
				break;
			case 215:
				pValue = 166;
				break;
			case 216:
				pValue = 125;
				break;
			case 217:
				pValue = 163;
				break;
			case 218:
				pValue = 2;
				break;
			case 219:
				pValue = 178;
				break;
			case 220:
				pValue = 134;
				break;
			case 221:
				pValue = 149;
				break;
			case 222:
				pValue = 99;
				break;
			case 223:
				pValue = 220;
				break;
			case 224:
				pValue = 70;
				break;
			case 225:
				pValue = 228;
				break;
			case 226:
				pValue = 116;
				break;
			case 227:
				pValue = 87;
				break;
			case 228:
				pValue = 112;
				break;
			case 229:
				pValue = 143;
				break;
			case 230:
				pValue = 75;
				break;
			case 231:
				pValue = 160;
				break;
			case 232:
				pValue = 222;
				break;
			case 233:
				pValue = 69;
				break;
			case 234:
				pValue = 42;
				break;
			case 235:
				pValue = 48;
				break;
			case 236:
				pValue = 92;
				break;
			case 237:
				pValue = 183;
				break;
			case 238:
				pValue = 249;
				break;
			case 239:
				pValue = 139;
				break;
			case 240:
				pValue = 10;
				break;
			case 241:
				pValue = 198;
				break;
			case 242:
				pValue = 210;
				break;
			case 243:
				pValue = 150;
				break;
			case 244:
				pValue = 64;
				break;
			case 245:
				pValue = 32;
				break;
			case 246:
				pValue = 123;
				break;
			case 247:
				pValue = 13;
				break;
			case 248:
				pValue = 113;
				break;
			case 249:
				pValue = 214;
				break;
			case 250:
				pValue = 81;
				break;
			case 251:
				pValue = 95;
				break;
			case 252:
				pValue = 24;
				break;
			case 253:
				pValue = 62;
				break;
			case 254:
				pValue = 114;
				break;
			default:
				pValue = 37;
			}
			// The even-position mask is the seed's low byte minus the table value, wrapped into 0
			// to 255. A low byte of 20 with a table value of 37 gives -17, which becomes 239.
			int evenMask = (seed & 0xFF) - pValue;
			if (evenMask < 0) {
				evenMask += 256;
			}
			// The odd-position mask uses bits 8 to 15 of the seed in the same way, so the two
			// halves of the seed drive alternate characters.
			int oddMask = ((seed & 0xFFFF) >>> 8) - pValue;
			if (oddMask < 0) {
				oddMask += 256;
			}
			// Decoding covers every character, the first one included, even though that first
			// character also chose the table value.
			for (int i = 0; i < strChar.length; i++) {
				if (i % 2 == 0) {
					strChar[i] = (char) (strChar[i] ^ evenMask);
					// The mask is rotated right by three within eight bits and then mixed with the
					// character just decoded. For example, a mask of 1 rotates to 32. Each later
					// character depends on all the earlier decoded characters at the same parity.
					evenMask = ((evenMask >>> 3 | evenMask << 5) ^ strChar[i]) & 0xFF;
				} else {
					strChar[i] = (char) (strChar[i] ^ oddMask);
					oddMask = ((oddMask >>> 3 | oddMask << 5) ^ strChar[i]) & 0xFF;
				}
			}
			// Interned and stored, so repeated lookups of an index return the same instance
			// without decoding again.
			originalString = new String(strChar).intern();
			decodedStrings[key] = originalString;
		} else {
			originalString = decodedStrings[key];
		}
		return originalString;
	}
}
