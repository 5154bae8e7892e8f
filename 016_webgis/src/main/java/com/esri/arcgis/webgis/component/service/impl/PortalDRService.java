/*
 * Runs portal backup and restore by posting requests to the portal's admin URL and turning each
 * reply into a JSON status object. exportSite and importSite follow one pattern. They seed the
 * result as a failure, check settings and the local path, and test the admin URL against a
 * one-minute deadline. Then they get a token, post the parameters, and either copy the reply's
 * status and messages into the result or pass the reply to handleError. Keys, parameter values and
 * URL suffixes come from decodeText, which unmasks a table built once in the static initializer
 * and caches each result. importSite can toggle WebGISException.stateFlag, and exportSite checks
 * that flag before flipping ComponentDRServiceFactory.stateFlag.
 */
package com.esri.arcgis.webgis.component.service.impl;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.component.Portal.PortalProvider;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalDRService extends WebGISComponentDRService {
	// Per-text offset, selected by the first character of an encoded text
	private static final int[] SEED_TABLE = {
		192, 160, 36, 241, 104, 250, 169, 173, 114, 234,
		82, 16, 115, 228, 151, 73, 164, 133, 116, 240,
		135, 48, 118, 95, 158, 31, 172, 246, 53, 217,
		34, 211, 44, 96, 174, 238, 245, 97, 89, 124,
		42, 130, 163, 35, 233, 227, 55, 128, 207, 136,
		4, 126, 147, 72, 38, 61, 107, 199, 200, 156,
		243, 25, 132, 87, 21, 251, 154, 106, 121, 139,
		113, 166, 0, 15, 91, 117, 85, 188, 86, 252,
		74, 236, 98, 12, 203, 67, 7, 28, 63, 109,
		255, 161, 112, 123, 23, 103, 26, 195, 71, 235,
		187, 196, 218, 140, 46, 99, 131, 92, 40, 213,
		253, 58, 6, 206, 254, 88, 179, 5, 105, 19,
		119, 142, 122, 102, 193, 54, 177, 198, 70, 10,
		3, 222, 83, 229, 75, 2, 215, 171, 178, 159,
		100, 249, 1, 185, 8, 189, 47, 51, 149, 239,
		66, 153, 248, 65, 29, 167, 64, 214, 191, 190,
		150, 84, 13, 194, 76, 60, 59, 204, 69, 81,
		182, 237, 146, 45, 137, 209, 232, 201, 212, 220,
		247, 129, 20, 197, 27, 175, 43, 231, 223, 225,
		144, 226, 101, 94, 108, 56, 138, 39, 50, 221,
		208, 80, 52, 224, 210, 11, 155, 242, 184, 152,
		78, 141, 176, 79, 9, 244, 17, 110, 49, 120,
		57, 168, 111, 77, 24, 68, 162, 18, 33, 180,
		148, 37, 202, 165, 205, 219, 145, 134, 62, 127,
		30, 230, 183, 216, 125, 170, 181, 41, 157, 32,
		22, 93, 186, 14, 143, 90
	};

	/**
	 * Filled once by the static initializer; decodeText indexes this array and DECODED_TEXTS with
	 * the same slot number.
	 */
	private static final String[] ENCODED_TEXTS;
	/**
	 * Lazy cache parallel to ENCODED_TEXTS: a null slot means not yet decoded, and decodeText
	 * fills a slot on first use.
	 */
	private static final String[] DECODED_TEXTS;
	/**
	 * Both preloaded texts are decoded during class initialization rather than on first use.
	 */
	private static final String PRELOADED_TEXT;
	private static final String EXTRA_PRELOADED_TEXT;

	// Splits the packed texts into segments and removes their character mask
	static {
		// Applied cyclically within each segment: character k is XORed with mask[k % 7], so k = 8
		// uses mask[1] = 3.
		final int[] mask = {25, 3, 119, 39, 62, 114, 7};
		// Sized for 54 segments, the same size as DECODED_TEXTS; count is the next free slot.
		String[] segments = new String[54];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first segment length is fixed at 8; each later length is the char code of the
		// character that follows the previous segment.
		int segmentLength = 8;
		// Starts at -1 because the loop increments first: pos becomes 0, chars 0..7 are read, pos
		// moves to 8, the character at 8 gives the next length L, and the next pass reads from 9
		// to 9 + L.
		int pos = -1;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int index = 0;
			do {
				chars[index] = (char) (chars[index] ^ mask[index % 7]);
				index++;
			} while (index < chars.length);
			segments[count++] = new String(chars).intern();
			pos += segmentLength;
			// While characters remain, the one at pos is the length of the next segment.
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			// When the first packed string runs out, the loop switches once to the second, whose
			// first segment has length 4; running out of the second ends the loop.
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			segmentLength = 4;
			pos = -1;
		}
		// Both arrays must be assigned before the two decodeText calls below, since decodeText
		// reads them.
		ENCODED_TEXTS = segments;
		DECODED_TEXTS = new String[54];
		PRELOADED_TEXT = decodeText(28660, 10189);
		EXTRA_PRELOADED_TEXT = decodeText(28664, 20193);
	}

	private static final Logger log = LoggerFactory.getLogger(PortalDRService.class);
	
	/**
	 * A single instance shared by all services, used only to decrypt the blob connection password.
	 */
	private static final Cryptographer cryptographer = new Cryptographer();
	
	private final String backupBucket;
	private final String s3Region;
	private final String blobUrl;
	private final JSONObject blobConnection;
	private final PortalProvider provider;
	private final Portal portal;
	
	/**
	 * Reads the bucket, region, blob URL, blob connection and provider from the portal once, and
	 * exportSite uses these values rather than asking the portal again.
	 */
	public PortalDRService(Portal portal) throws Exception {
		super(portal);
		backupBucket = portal.getBackupBucket();
		s3Region = portal.getPortalBackupS3Region();
		blobUrl = portal.getPortalBlobUrl();
		blobConnection = portal.getPortalBlobConnectionJSON();
		provider = portal.getPortalProvider();
		this.portal = portal;
	}

	/**
	 * Any Exception raised inside the try is caught and recorded in the result's message text. The
	 * method then returns the result with an execution time, so callers read failures from the
	 * JSON rather than from a thrown exception.
	 */
	@Override
	public JSONObject exportSite() throws Exception {
		String filename = null;
		// Read once at entry; the branches below and the flip at the end use this value even if
		// the factory flag changes during the call.
		final boolean stateFlag = ComponentDRServiceFactory.stateFlag;
		long size = 0l;
		final String adminUrl = getAdminUrl();
		final String publicUrl = getPublicUrl();
		final String product = getProductName();
		final String folder = getBackupLocation();
		final BackupRestoreMode mode = getBackupRestoreMode();
		String executionTime = null;
		final long startTime = System.currentTimeMillis();
		
		JSONObject jBackupStatus = new JSONObject();
		// The result starts as a failure with an empty message, so every early exit still returns
		// a complete object.
		jBackupStatus.put(decodeText(28626, 8239), ResponseStatus.failure.getName());
		jBackupStatus.put(decodeText(28639, -7511), "");
		
		try {
			if (StringUtils.isEmpty(adminUrl)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(product));
			}
			jBackupStatus.put(decodeText(28624, -30151), adminUrl);
			jBackupStatus.put(decodeText(28609, -32063), getPublicUrl());
			
			final String profile = portal.getComponentType().getName();
			if (StringUtils.isNotEmpty(profile)) {
				jBackupStatus.put(decodeText(28651, 26921), profile);
			}
			
			// Provider settings are checked before any network call, so a missing bucket, region,
			// connection or blob URL fails without contacting the portal.
			if (provider == PortalProvider.AmazonS3) {
				if (StringUtils.isEmpty(backupBucket)) {
					throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeText(28662, 11093)));
				}
				if (StringUtils.isEmpty(s3Region)) {
					throw new WebGISException(Messages.PORTAL_BACKUP_S3_SETTING_EMPTY.getMessage(decodeText(28613, 2572)));
				}
			}
			
			if (provider == PortalProvider.AzureBlob) {
				if (blobConnection == null || blobConnection.length() == 0) {
					throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeText(28638, 3999)));
				}
				if (StringUtils.isEmpty(blobUrl)) {
					throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeText(28663, -21889)));
				}
			}
			
			if (StringUtils.isEmpty(folder)) {
				throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
			}
			ValidationUtil.validateDirectory(folder);
			
			// isURLAvailable receives an absolute deadline 60,000 ms ahead, not a duration.
			long timeoutTime = System.currentTimeMillis() + 60000L;
			if (!HttpUtil.isURLAvailable(adminUrl, timeoutTime)) {
				throw new WebGISException(Messages.NOT_RUN.getMessage(product, adminUrl));
			}
	
			if (!StringUtils.isEmpty(adminUrl)) {
				final String url = adminUrl;
				final String token = portal.generateToken(url);
				if (StringUtils.isEmpty(token)) {
					throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(product));
				}
					
			    final Map<String,String> requestTypeMap = new HashMap<String,String>();
			    requestTypeMap.put(decodeText(28625, 17582), url);
			    
			    final Map<String, String> parameters = new HashMap<String,String>();
			    parameters.put("", decodeText(28632, 20389));
			    parameters.put(decodeText(28612, 12739), folder);
			    parameters.put(decodeText(28620, 22771), decodeText(28637, -23701));
			    
			    if (mode != null) {
			    	parameters.put(decodeText(28630, -21596), mode.name());
			    }
			    
			    if (provider == PortalProvider.AmazonS3) {
			    	parameters.put(decodeText(28627, -21732), backupBucket);
			    	parameters.put(decodeText(28653, -10207), s3Region);
			    }
			    
			    if (provider == PortalProvider.AzureBlob && blobConnection != null && blobConnection.length()>0) {
			    	String password = blobConnection.optString(decodeText(28614, -25235));
			    	if (StringUtils.isEmpty(password)) {
			    		throw new WebGISException(Messages.PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY.getMessage(decodeText(28671, 12733)));
			    	}
			    	
			    	// When the flag is set, the decrypted value is written into the blobConnection
			    	// field's own object, so the change stays on this service after the call; a
			    	// decryption failure is rethrown and reported by the outer catch.
			    	boolean enc = blobConnection.optBoolean(decodeText(28623, 15206)); 
				    if (StringUtils.isEmpty(password)) {
				    	enc = false;
				    }
				    if (enc) {
				    	try {
							blobConnection.put(decodeText(28671, 12733), cryptographer.decrypt(password));
						    blobConnection.put(decodeText(28658, -30765), false);
						} catch (Exception e) {
							throw e;
						}
				    }
			    	// The whole connection object, including any value written above, is sent as
			    	// one string parameter.
			    	parameters.put(decodeText(28619, 19282), blobConnection.toString());
			    	parameters.put(decodeText(28665, -4598), blobUrl);
			    }
				
				// The token is appended directly after the decoded URL suffix.
				final String adminExportSiteUrl = adminUrl + decodeText(28669, 24750) + token;
				
				final JSONObject jResponse = HttpUtil.httpPost(adminExportSiteUrl, parameters, requestTypeMap);
				// A null reply becomes a WebGISException, so it takes the catch path and is
				// reported with the URL.
				if (jResponse == null) {
					throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeText(28635, 4503)));
				}
				log.debug(decodeText(28670, -1507) + jResponse);
				
				// The label lets the empty-filename case leave the success branch and fall through
				// to the failure output below instead of returning.
				checkStatus:
				if (jResponse.has(decodeText(28654, 16554))) {
					final String status = (String)jResponse.getString(decodeText(28654, 16554));
					jBackupStatus.put(decodeText(28654, 16554), status);
			
					// Only two status values count as success; any other value leaves the labeled
					// block with the reply's status already copied into the result.
					if (!status.equals(decodeText(28622, -27290)) &&
						!status.equals(decodeText(28634, 17816))) {
						 // failure
					} else {
						 if (jResponse.has(decodeText(28659, 24797))) {
							 filename = jResponse.optString(decodeText(28659, 24797));
						 }
						 if (jResponse.has(decodeText(28631, 1155))) {
							 size = jResponse.optLong(decodeText(28656, 31209));
						 }
						 // With the factory flag false, an empty filename keeps the result a
						 // failure and falls through to the failure output. With it true, the
						 // success path still runs and returns with the status already overwritten
						 // as failure.
						 if (StringUtils.isEmpty(filename)) {
							jBackupStatus.put(decodeText(28654, 16554), ResponseStatus.failure.getName());
							System.out.println(Messages.BACKUP_FILE_NOT_ACCESS.getMessage(product, folder));
							jBackupStatus.put(decodeText(28667, -29140), Messages.BACKUP_FILE_NOT_ACCESS.getMessage(product, folder));
							if (!stateFlag) {
								break checkStatus;
							}
						}
						System.out.println(Messages.BACKUP_SUCCESS.getMessage(product, publicUrl, filename));
						log.info(Messages.BACKUP_SUCCESS.getMessage(product, publicUrl, filename));
						// Each non-empty message is printed. For the warning status it is logged
						// as a warning and, with the flag false, not also at info. With the flag
						// true the loop breaks after the first element, so at most one message is
						// handled.
						final JSONArray jMessages = jResponse.optJSONArray(decodeText(28667, -29140));
						if (jMessages != null && jMessages.length()>0) {
							for (int j=0;j<jMessages.length();j++) {
								final String msg = jMessages.optString(j);
								if (StringUtils.isNotEmpty(msg)) {
									System.out.println(msg);
									if (status.equals(decodeText(28608, -13069))) {
			 							 log.warn(msg);
			 							 if (!stateFlag) {
			 								 continue;
			 							 }
									}
		 							log.info(msg);
								}
								if (stateFlag) {
									break;
								}
							}
						}
						System.out.println();
						jBackupStatus.put(decodeText(28659, 24797), filename);
						// Size starts at 0 and is stored only when positive, so a missing size
						// leaves the key out.
						if (size > 0) {
							jBackupStatus.put(decodeText(28656, 31209), size);
						}
						executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
						jBackupStatus.put(decodeText(28636, -2773), executionTime);
						return jBackupStatus;
					}
				} 
				// handleError runs only when the reply carries the error key; otherwise the result
				// keeps the copied status and the failure is only printed and logged.
				if (jResponse.has(decodeText(28657, -5911))) {
					jBackupStatus = handleError(jResponse, jBackupStatus, startTime);
				}
				System.out.println(Messages.BACKUP_FAIL.getMessage(product, publicUrl));
				System.out.println(jResponse.toString());
				System.out.println();
				log.error(Messages.BACKUP_FAIL.getMessage(product, publicUrl));
				log.error(jResponse.toString());
			}
		} catch (Exception e) {
			System.out.println(Messages.BACKUP_FAIL.getMessage(product, publicUrl));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			jBackupStatus.put(decodeText(28667, -29140), Messages.BACKUP_FAIL.getMessage(product, publicUrl) + " " + e.getLocalizedMessage());
		}
		// Reached by every path that does not return early: thrown exceptions, a non-success
		// status, or the empty-filename break.
		executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
		jBackupStatus.put(decodeText(28629, -23776), executionTime);
		// Flips the shared factory flag when the exception flag is set
		if (WebGISException.stateFlag) {
			// Uses the value captured at entry, so the factory flag becomes the negation of its
			// value when the call began, replacing any change made during the call.
			ComponentDRServiceFactory.stateFlag = !stateFlag;
		}
		return jBackupStatus;
	}

	/**
	 * Mirrors exportSite for restore: the location is checked as a file rather than a directory,
	 * no storage-provider settings are sent, and no filename or size is read from the reply.
	 */
	@Override
	public JSONObject importSite() throws Exception {
		final String adminUrl = getAdminUrl();
		final String publicUrl = getPublicUrl();
		final String product = getProductName();
		final String file = getBackupLocation();
		final boolean stateFlag = ComponentDRServiceFactory.stateFlag;
		final BackupRestoreMode mode = getBackupRestoreMode();
		String executionTime = null;
		
		JSONObject jRestoreStatus = new JSONObject();
		jRestoreStatus.put(decodeText(28654, 16554), ResponseStatus.failure.getName());
		jRestoreStatus.put(decodeText(28667, -29140), "");
		
		final long startTime = System.currentTimeMillis();
		try {
			if (StringUtils.isEmpty(adminUrl)) {
				throw new WebGISException(Messages.URL_EMPTY.getMessage(product));
			}
			jRestoreStatus.put(decodeText(28668, -29101), adminUrl);
			jRestoreStatus.put(decodeText(28655, 10660), getPublicUrl());
			
			final String profile = portal.getComponentType().getName();
			if (StringUtils.isNotEmpty(profile)) {
				jRestoreStatus.put(decodeText(28650, -26215), profile);
			}
			
			if (StringUtils.isEmpty(file)) {
				throw new WebGISException(Messages.FILE_EMPTY.getMessage());
			}
			ValidationUtil.validateFile(file);
			
			long timeoutTime = System.currentTimeMillis() + 60000L;
			if (!HttpUtil.isURLAvailable(adminUrl, timeoutTime)) {
				throw new WebGISException(Messages.NOT_RUN.getMessage(product, adminUrl));
			}
	
			if (!StringUtils.isEmpty(adminUrl)) {
				final String url = adminUrl;
				final String token = portal.generateToken(url);
				if (StringUtils.isEmpty(token)) {
					throw new WebGISException(Messages.TOKEN_EMPTY.getMessage(product));
				}
					
			    final Map<String,String> requestTypeMap = new HashMap<String,String>();
			    requestTypeMap.put(decodeText(28628, -24958), url);
			    
			    final Map<String, String> parameters = new HashMap<String,String>();
			    parameters.put("", decodeText(28666, 4710));
			    // The location is sent under the same key that exportSite reads the backup
			    // filename from in its reply.
			    parameters.put(decodeText(28659, 24797), file);
			    parameters.put(decodeText(28618, -20536), decodeText(28617, -28519));
			    if (mode != null) {
			    	parameters.put(decodeText(28610, 11325), mode.name());
			    }
				
				final String adminImportSiteUrl = adminUrl + decodeText(28616, 13824) + token;
				
				final JSONObject jResponse = HttpUtil.httpPost(adminImportSiteUrl, parameters, requestTypeMap);
				if (jResponse == null) {
					throw new WebGISException(Messages.NO_RESPONSE.getMessage(adminUrl + decodeText(28611, 11456)));
				}
				log.debug(decodeText(28652, -8268) + jResponse);
				
				if (jResponse.has(decodeText(28654, 16554))) {
					final String status = (String)jResponse.getString(decodeText(28654, 16554));
					jRestoreStatus.put(decodeText(28654, 16554), status);
			
					if (!status.equals(decodeText(28621, -23577)) &&
						!status.equals(decodeText(28608, -13069))) {
						 // failure
					} else {
						System.out.println(Messages.RESTORE_SUCCESS.getMessage(product, publicUrl, file));
						log.info(Messages.RESTORE_SUCCESS.getMessage(product, publicUrl, file));
						final JSONArray jMessages = jResponse.optJSONArray(decodeText(28667, -29140));
						if (jMessages != null && jMessages.length()>0) {
							for (int j=0;j<jMessages.length();j++) {
								final String msg = jMessages.optString(j);
								if (StringUtils.isNotEmpty(msg)) {
									System.out.println(msg);
									// On the warning status with the factory flag true,
									// WebGISException.stateFlag is toggled, the flag exportSite
									// checks at its end. Because the loop breaks after the first
									// element in that case, one call toggles it at most once.
									if (status.equals(decodeText(28608, -13069))) {
			 							 log.warn(msg);
			 							 if (!stateFlag) {
			 								 continue;
			 							 }
			 							 WebGISException.stateFlag = !WebGISException.stateFlag;
									}
		 							log.info(msg);
								}
								if (stateFlag) {
									break;
								}
							}
						}
						System.out.println();
						executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
						jRestoreStatus.put(decodeText(28629, -23776), executionTime);
						return jRestoreStatus;
					}
				} 
				// The error object is read from the reply again after handleError to check its
				// numeric code.
				if (jResponse.has(decodeText(28615, 32139))) {
					jRestoreStatus = handleError(jResponse, jRestoreStatus, startTime);
					log.debug(decodeText(28661, 2978) + jRestoreStatus);
					final JSONObject jError = jResponse.getJSONObject(decodeText(28615, 32139));
					if (jError != null && jError.length()>0) {
			  		     final int code = jError.optInt(decodeText(28633, 14591));
			  		     // 498: the token expired during the import
			  		     if ( code == 498 ) {
			  		    	 final long endTime = System.currentTimeMillis();
			  		    	long diff = (endTime - startTime);	
			  		    	// The elapsed time is doubled before conversion, and toMinutes
			  		    	// truncates: 90,000 ms becomes 180,000 ms and prints 3 minutes, while
			  		    	// 25,000 ms becomes 50,000 ms and prints 0.
			  		    	final long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(2*diff);
			  		    	System.out.println(Messages.IMPORT_SITE_TOKEN_EXPIRED.getMessage(diffInMinutes));
							System.out.println();
			  		     } 
				   }
				}
				System.out.println(Messages.RESTORE_FAIL.getMessage(product, publicUrl, file));
				System.out.println(jResponse.toString());
				System.out.println();
				log.error(Messages.RESTORE_FAIL.getMessage(product, publicUrl, file));
				log.error(jResponse.toString());
			}
		} catch (Exception e) {
			System.out.println(Messages.RESTORE_FAIL.getMessage(product, publicUrl, file));
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			jRestoreStatus.put(decodeText(28667, -29140), Messages.RESTORE_FAIL.getMessage(product, publicUrl, file) + " " + e.getLocalizedMessage());
		} 
		// Reached after a caught exception or a non-success reply; successful restores return
		// earlier with their own timing.
		executionTime = WebGISUtil.getExecutionTime(startTime, null, null);
		jRestoreStatus.put(decodeText(28629, -23776), executionTime);
		
		return jRestoreStatus;
	}

	// Decodes the text at the given id once and caches the result
	private static String decodeText(int id, int seed) {
		// The id is XORed with 0x6fdf to get the slot: 28639 maps to slot 0, and 28608 (0x6FC0)
		// maps to 0x1F, slot 31.
		int index = (id ^ 0x6fdf) & 0xffff;
		if (DECODED_TEXTS[index] == null) {
			char[] chars = ENCODED_TEXTS[index].toCharArray();
			int offset = SEED_TABLE[chars[0] & 0xff];
			// The seed's low byte keys even positions and its second byte keys odd ones, each
			// minus the offset and wrapped into 0..255. For seed 8239 (0x202F) the bytes are 47
			// and 32, and with an offset of 100 the even key becomes 47 - 100 + 256 = 203.
			// Negative seeds work because only the low 16 bits are used: -7511 masks to 0xE2A9,
			// giving 169 and 226.
			int evenKey = (seed & 0xff) - offset;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((seed & 0xffff) >>> 8) - offset;
			if (oddKey < 0) {
				oddKey += 256;
			}
			// After each character, its key is rotated right three bits within a byte and XORed
			// with the decoded character, so each character depends on all earlier ones of the
			// same parity; key 1 rotates to 32 before the XOR.
			for (int pos = 0; pos < chars.length; pos++) {
				if (pos % 2 == 0) {
					chars[pos] = (char) (chars[pos] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
				} else {
					chars[pos] = (char) (chars[pos] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
				}
			}
			// Once cached, later calls with the same id return this string and ignore their seed.
			DECODED_TEXTS[index] = new String(chars).intern();
		}
		return DECODED_TEXTS[index];
	}

}
