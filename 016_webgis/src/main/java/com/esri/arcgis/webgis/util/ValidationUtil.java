/*
 * Checks inputs for a WebGIS backup and restore flow: local folder and file paths, URLs and their
 * ports, and component records (portals, servers, datastores) held as JSON or as WebGISComponent
 * objects. Comparing a current record with an incoming one starts by matching a URL or name. It
 * then checks backup-restore modes and timestamps through validateBackupRestore. The result is the
 * current record updated from the incoming one, or null when the pair does not fit, or a
 * WebGISException. Most mismatches are printed to standard output and also logged before the
 * method returns null or throws. JSON keys and many message arguments come from decryptString,
 * which decodes entries of a string table built once in the static initializer and caches each
 * result.
 */
package com.esri.arcgis.webgis.util;

import com.esri.arcgis.discovery.util.DateTimeUtil;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConfigType;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.component.DataStore;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.storageservice.ProviderType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtil {

	// xor mask applied to every chunk of the packed string table
	private static final int[] CHUNK_MASK = { 90, 77, 1, 44, 93, 119, 91 };

	// key shift chosen by the first character of an encoded string
	private static final int[] KEY_SHIFTS = {
			191, 162, 186, 42, 64, 69, 235, 158, 123, 63,
			60, 159, 201, 14, 124, 137, 142, 229, 24, 68,
			11, 10, 231, 2, 76, 80, 110, 165, 121, 29,
			213, 7, 1, 203, 30, 228, 185, 41, 211, 148,
			152, 3, 103, 140, 55, 94, 176, 99, 246, 248,
			170, 169, 150, 28, 196, 181, 205, 37, 209, 232,
			179, 168, 234, 216, 108, 19, 180, 221, 86, 122,
			50, 224, 71, 161, 175, 13, 102, 98, 114, 21,
			36, 192, 62, 100, 22, 95, 184, 31, 0, 136,
			84, 189, 113, 190, 58, 204, 70, 249, 194, 107,
			126, 236, 43, 74, 92, 173, 195, 61, 79, 156,
			210, 54, 227, 72, 222, 132, 75, 217, 116, 183,
			139, 26, 65, 33, 145, 66, 134, 104, 97, 117,
			4, 182, 130, 46, 34, 112, 35, 200, 166, 193,
			17, 39, 255, 53, 237, 238, 89, 149, 230, 88,
			131, 146, 212, 119, 242, 188, 27, 155, 129, 91,
			215, 82, 245, 67, 202, 157, 111, 251, 141, 144,
			6, 59, 167, 127, 73, 199, 18, 32, 174, 51,
			16, 48, 143, 128, 120, 250, 133, 38, 56, 52,
			25, 154, 207, 206, 240, 187, 118, 160, 44, 45,
			244, 109, 178, 101, 239, 197, 153, 247, 225, 9,
			177, 226, 49, 241, 15, 106, 47, 218, 8, 115,
			78, 243, 198, 23, 125, 87, 233, 138, 85, 219,
			135, 220, 93, 253, 171, 252, 90, 223, 147, 164,
			5, 20, 77, 163, 96, 105, 40, 254, 81, 172,
			12, 151, 57, 208, 214, 83 };

	/**
	 * Masked strings produced by the static initializer, one per slot; decryptString reads a slot
	 * by index and never modifies this array.
	 */
	private static final String[] encodedStrings;
	/**
	 * Cache of decoded strings, parallel to encodedStrings; a slot stays null until decryptString
	 * first asks for that index.
	 */
	private static final String[] decodedStrings;

	static {
		// The 63 slots must cover every chunk of every block, because count only grows and indexes
		// this array directly.
		String[] strings = new String[63];
		int count = 0;
		String[] blocks = { "", "" };
		// The first chunk of each block has no length prefix, so its length is taken from here;
		// later chunks carry their own.
		int[] firstLengths = { 4, 60 };
		for (int block = 0; block < blocks.length; block++) {
			String data = blocks[block];
			int length = data.length();
			int chunkLength = firstLengths[block];
			int offset = 0;
			// each chunk after the first one is preceded by its length
			while (true) {
				// Each chunk is unmasked as soon as it is cut out, so encodedStrings holds
				// unmasked text ready for decryptString.
				strings[count++] = unmaskChunk(data.substring(offset, offset + chunkLength));
				offset += chunkLength;
				if (offset >= length) {
					break;
				}
				// The character value right after a chunk gives the next chunk's length; a prefix
				// character of value 12 means the next 12 characters form one string.
				chunkLength = data.charAt(offset);
				offset++;
			}
		}
		encodedStrings = strings;
		// Allocated empty with the same size as encodedStrings so that any index valid for one is
		// valid for the other.
		decodedStrings = new String[63];
	}

	/**
	 * Private constructor; every member is static and the class is not meant to be instantiated.
	 */
	private ValidationUtil() {
	}

	/**
	 * Shared by every method; failures are logged here in addition to being printed or thrown.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ValidationUtil.class);

	/**
	 * Validate a folder location
	 * 
	 * @param folder
	 *            - a folder location, e.g. /tmp/disconfigstores
	 * @throws WebGISException
	 *             - if any invalid situation happen
	 */
	public static void validateDirectory(String folder) throws Exception {
		// The checks run from cheapest to most specific, so an empty string never reaches the file
		// system. A null folder fails on isEmpty with a NullPointerException, not a
		// WebGISException.
		if (folder.isEmpty()) {
			throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
		} else if (!new File(folder).exists()) {
			throw new WebGISException(Messages.FOLDER_NOT_EXISTS.getMessage(folder));
		} else if (!new File(folder).isDirectory()) {
			throw new WebGISException(Messages.NOT_FOLDER.getMessage(folder));
		} else if (!FileUtil.canWrite(folder)) {
			throw new WebGISException(Messages.FOLDER_HAS_NO_WRITE_ACCESS.getMessage(folder));
		}
	}

	/**
	 * Validate a file location
	 * 
	 * @param file
	 *            - a file location, e.g. /tmp/disconfigstores/c.json
	 * @throws WebGISException
	 *             - if any invalid situation happen
	 */
	public static void validateFile(String file) throws Exception {
		// Passing a null description makes the two-argument overload pick the plain
		// FILE_NOT_EXISTS message.
		validateFile(file, null);
	}

	/**
	 * Validate a file location
	 * 
	 * @param file
	 *            - a file location, e.g. /tmp/disconfigstores/c.json
	 * @param fileMsg
	 *            - description of the file used in the message when it does
	 *            not exist
	 * @throws WebGISException
	 *             - if any invalid situation happen
	 */
	public static void validateFile(String file, String fileMsg) throws Exception {
		// Emptiness is checked before existence, and existence before type, so each failure
		// reports the first rule broken.
		if (file.isEmpty()) {
			throw new WebGISException(Messages.FILE_EMPTY.getMessage());
		} else if (!new File(file).exists()) {
			// A non-empty fileMsg switches to the message variant that names what the file is for,
			// ahead of its path.
			if (StringUtil.isEmpty(fileMsg))
				throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(file));
			else
				throw new WebGISException(Messages.FILE_NOT_EXISTS_MSG.getMessage(fileMsg, file));
		} else if (!new File(file).isFile()) {
			throw new WebGISException(Messages.NOT_FILE.getMessage(file));
		}
	}

	/**
	 * Validate WebGIS info, e.g. whether portal info is available to get from
	 * the input webgis JSONObject
	 */
	public static void validateWebGISInfo(JSONObject webgis) throws MalformedURLException {
		// Only the array stored under the portal's JSON name is examined; a missing or empty array
		// fails at once.
		JSONArray ps = webgis.optJSONArray(ComponentType.PORTAL.getJSONName());
		if (ps == null || ps.length() == 0) {
			logger.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
			throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
		} else {
			// Only the first element is checked, and it must be a JSON object; further entries are
			// never inspected, and success simply returns.
			JSONObject p = ps.optJSONObject(0);
			if (p == null) {
				logger.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
				throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getName()));
			}
		}

	}

	/**
	 * Validates the incoming portal against the current one. Returns an empty
	 * array when there is no incoming portal, null when the validation fails,
	 * otherwise an array with the current portal updated from the incoming one.
	 */
	public static JSONArray getValidatedPortals(JSONArray currentPortals, JSONArray newPortals) throws MalformedURLException {

		// Stays empty unless the current portal passes every check, so an empty result and a null
		// result mean different things to callers.
		JSONArray plist = new JSONArray();

		// Only index 0 of each array is used; any other portals in either array are ignored.
		JSONObject newp = newPortals.optJSONObject(0);

		JSONObject p = currentPortals.optJSONObject(0);

		// An absent or empty incoming portal is not an error; the caller gets an empty array, not
		// null.
		if (newp == null || newp.length() <= 0) {
			return plist;
		} else {
			String newPort = newp.optString(decryptString(-25446, -30115));
			String newPortalUrl = newp.optString(decryptString(-25460, 3769));
			String newAdminUrl = newp.optString(decryptString(-25471, 27518));
			String backupPort = newp.optString(decryptString(-25466, 28888));

			// With no current portal, an empty newPort still yields an empty array, while a
			// non-empty one is printed and yields null.
			if (p == null || p.length() == 0) {
				System.out.println(Messages.FAIL_GET_INFO.getMessage(decryptString(-25414, 28546),
						WebGISConfigType.CURRENT.getName()));
				logger.error(Messages.FAIL_GET_INFO.getMessage(decryptString(-25410, 11388),
						WebGISConfigType.CURRENT.getName()));
				if (StringUtils.isEmpty(newPort)) {
					return plist;
				}
				System.out.println(decryptString(-25448, 28288) + newPort);
				logger.error(decryptString(-25468, 15509) + newPort);
				return null;
			} else {
				String port = p.optString(decryptString(-25424, 19441));
				String backupAdminUrl = p.optString(decryptString(-25441, -9096));

				// When newPortalUrl is set, it must equal port ignoring case; otherwise both
				// values are printed and null is returned without touching p.
				if (!StringUtils.isEmpty(newPortalUrl) && !StringUtils.equalsIgnoreCase(newPortalUrl, port)) {
					System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decryptString(-25424, 19441),
							decryptString(-25410, 11388)));
					logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decryptString(-25424, 19441),
							decryptString(-25410, 11388)));
					System.out.println();
					System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25424, 19441),
							decryptString(-25410, 11388), decryptString(-25442, -5911)));
					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25424, 19441),
							decryptString(-25410, 11388), decryptString(-25442, -5911)));
					System.out.println(newPortalUrl);
					logger.info(newPortalUrl);
					System.out.println();
					System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25424, 19441),
							decryptString(-25410, 11388), WebGISConfigType.CURRENT.getName()));
					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25424, 19441),
							decryptString(-25410, 11388), WebGISConfigType.CURRENT.getName()));
					if (!port.isEmpty()) {
						System.out.println(port);
						logger.info(port);
					}
					System.out.println();
					return null;
				}

				// This branch runs only when the incoming record has neither newAdminUrl nor
				// newPortalUrl. Then backupPort must match backupAdminUrl ignoring case, or null
				// is returned. A missing backupPort throws, and an equal one falls through to the
				// timestamp checks.
				if (StringUtils.isEmpty(newAdminUrl) && StringUtils.isEmpty(newPortalUrl)) {
					if (!StringUtils.isEmpty(backupPort) && !StringUtils.equalsIgnoreCase(backupPort, backupAdminUrl)) {
						System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25441, -9096),
								decryptString(-25410, 11388), decryptString(-25442, -5911)));
						logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25441, -9096),
								decryptString(-25410, 11388), decryptString(-25442, -5911)));
						System.out.println(backupPort);
						logger.info(backupPort);
						System.out.println();
						System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25441, -9096),
								decryptString(-25410, 11388), WebGISConfigType.CURRENT.getName()));
						logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25441, -9096),
								decryptString(-25410, 11388), WebGISConfigType.CURRENT.getName()));
						if (!backupAdminUrl.isEmpty()) {
							System.out.println(backupAdminUrl);
							logger.info(backupAdminUrl);
						}
						System.out.println();
						System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decryptString(-25441, -9096),
								decryptString(-25410, 11388)));
						logger.error(Messages.VALIDATE_PARAM_FAIL
								.getMessage(decryptString(-25441, -9096), decryptString(-25410, 11388)));
						System.out.println();
						return null;
					} else if (StringUtils.isEmpty(backupPort)) {
						logger.error(Messages.FAIL_GET_INFO.getMessage(decryptString(-25410, 11388),
								WebGISConfigType.INCOMING.getName()));
						throw new WebGISException(Messages.FAIL_GET_INFO.getMessage(decryptString(-25410, 11388),
								WebGISConfigType.INCOMING.getName()));
					}
				}

				// getLong throws JSONException when the key is absent or not numeric, so both
				// records must carry a timestamp under this key.
				long latestTime = p.getLong(decryptString(-25462, -8078));
				long incomingTime = newp.getLong(decryptString(-25462, -8078));
				BackupRestoreMode latestBackup = null;
				BackupRestoreMode incomingBackup = null;
				String lbackup = p.optString(decryptString(-25455, 8793));
				if (!StringUtils.isEmpty(lbackup)) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// BackupRestoreMode constant; an empty string leaves the mode null.
					latestBackup = BackupRestoreMode.valueOf(lbackup);
				}

				String ibackup = newp.optString(decryptString(-25455, 8793));
				if (!StringUtils.isEmpty(ibackup)) {
					incomingBackup = BackupRestoreMode.valueOf(ibackup);
				}

				// When the incoming flag is true, the current mode is forced to FULL and written
				// back into p, so validateBackupRestore sees FULL as the current mode.
				if (newp.optBoolean(decryptString(-25445, -29798))) {
					latestBackup = BackupRestoreMode.FULL;
					p.put(decryptString(-25455, 8793), latestBackup.name());
				}

				// Throws on any mode or timestamp mismatch; only on success is one value copied
				// from newp into p. p is the object held by currentPortals, so that array changes
				// too.
				validateBackupRestore(decryptString(-25409, -2947) + newPort, latestBackup, incomingBackup, latestTime,
						incomingTime);
				p.put(decryptString(-25411, -29364), newp.optString(decryptString(-25411, -29364)));
				plist.put(p);
			}
		}

		return plist;
	}

	/**
	 * Enforces two rules in order. First, an incoming mode must equal the current mode, and it is
	 * an error if only the incoming side has a mode. Second, a current INCREMENTAL mode needs a
	 * non-zero current timestamp and, when the incoming time is positive, an equal incoming time.
	 * Example: INCREMENTAL with timeStamp 1000 and incomingTime 1200 throws
	 * INVALID_BASE_TIMESTAMP, while incomingTime 0 passes.
	 */
	public static void validateBackupRestore(String component, BackupRestoreMode backupRestoreMode,
			BackupRestoreMode incomingBackup, long timeStamp, long incomingTime) {

		if (incomingBackup != null) {
			if (backupRestoreMode != null) {
				if (backupRestoreMode != incomingBackup) {
					logger.error(Messages.INVALID_BACKUP_FILE.getMessage(incomingBackup.name(), backupRestoreMode.name(),
							component));
					throw new WebGISException(Messages.INVALID_BACKUP_FILE.getMessage(incomingBackup.name(),
							backupRestoreMode.name(), component));
				}
			} else {
				logger.error(Messages.NO_BACKUP_RESTORE_MODE.getMessage(component));
				throw new WebGISException(Messages.NO_BACKUP_RESTORE_MODE.getMessage(component));
			}
		}

		// A null current mode skips the timestamp rule, so two records without modes always pass.
		if (backupRestoreMode != null) {
			if (backupRestoreMode == BackupRestoreMode.INCREMENTAL) {
				// A zero current timestamp picks the message by the incoming time: 0 gives
				// FULL_BACKUP_REQUIRED and any other value, such as 1500, gives
				// FULL_RESTORE_REQUIRED.
				if (timeStamp == 0) {
					if (incomingTime == 0) {
						logger.error(Messages.FULL_BACKUP_REQUIRED.getMessage(component));
						throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(component));
					} else {
						logger.error(Messages.FULL_RESTORE_REQUIRED.getMessage(component));
						throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(component));
					}
				} else if (incomingTime > 0) {
					if (incomingTime != timeStamp) {
						logger.error(
								Messages.INVALID_BASE_TIMESTAMP.getMessage(component, DateTimeUtil.getFormattedZonedDateTime(incomingTime), 
									DateTimeUtil.getFormattedZonedDateTime(timeStamp)));
						throw new WebGISException(Messages.INVALID_BASE_TIMESTAMP.getMessage(component, DateTimeUtil.getFormattedZonedDateTime(incomingTime), 
								DateTimeUtil.getFormattedZonedDateTime(timeStamp)));
					}
				}
			}
		}
	}

	/**
	 * Rejects an INCREMENTAL request whose incomingTime is 0. EXPORT reports that a full backup is
	 * required and IMPORT that a full restore is required. Any other request type, a null mode or
	 * a non-incremental mode returns without error.
	 */
	public static void validateComponentBackupRestoreModeAndTimeStamp(WebGISRequestType opType, String component, 
			BackupRestoreMode backupRequestMode, long incomingTime) {
		if (backupRequestMode != null) {
			if (backupRequestMode == BackupRestoreMode.INCREMENTAL) {
				if (incomingTime == 0) {
					if (opType == WebGISRequestType.EXPORT) {
						logger.error(Messages.FULL_BACKUP_REQUIRED.getMessage(component));
						throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(component));
					} else {
						if (opType == WebGISRequestType.IMPORT) {
							logger.error(Messages.FULL_RESTORE_REQUIRED.getMessage(component));
							throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(component));
						}
					}
				}
			}
		}
	}

	public static JSONObject getValidatedComponent(JSONObject currentComp,
			JSONObject newComp, ComponentType componentType, BackupRestoreMode requestMode) {
		// A missing side gives null, which the caller treats as "no validated component" rather
		// than an error.
		if (currentComp == null || newComp == null)
			return null;
		
		String currURL = currentComp.optString(decryptString(-25423, -28488));
		String newURL = newComp.optString(decryptString(-25439, -8568));
		// URLs are compared ignoring case; a mismatch always ends in SERVER_VALIDATION_FAIL, and
		// the values are printed only when the current record has a webgisId.
		if (!StringUtils.equalsIgnoreCase(newURL, currURL)) {
			String webgisId = currentComp.optString(decryptString(-25461, -29947));
			if (!StringUtils.isEmpty(webgisId)) {				
				// substringBefore keeps the text before the first separator, or the whole id when
				// the separator does not occur; the result prefixes the printed URLs.
				String lhost = StringUtils.substringBefore(webgisId, decryptString(-25464, 27416));
				if (!StringUtils.isEmpty(currURL)) {
					System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25439, -8568),
							lhost, decryptString(-25438, 7367)));
					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25439, -8568),
							lhost, decryptString(-25436, -5723)));
					System.out.println(" " + currURL);
					logger.info(currURL);
					System.out.println();
				}
				
				if (!StringUtils.isEmpty(newURL)) {
					System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25439, -8568),
							lhost, decryptString(-25437, 28275)));
					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25439, -8568),
							lhost, decryptString(-25442, -5911)));
					System.out.println(" " + newURL);
					logger.info(newURL);
					System.out.println();
				}
			}
			logger.error(Messages.SERVER_VALIDATION_FAIL.getMessage(decryptString(-25439, -8568)));
			throw new WebGISException(Messages.SERVER_VALIDATION_FAIL.getMessage(decryptString(-25439, -8568)));
		}

		// Both getLong calls throw JSONException when their key is absent, before any mode is
		// parsed.
		long latestTime = currentComp.getLong(decryptString(-25465, -30078));
		long incomingTime = newComp.getLong(decryptString(-25462, -8078));
		
		BackupRestoreMode latBackupRestoreMode = null;
		BackupRestoreMode incomingComponentBackupMode = null;
		// An unknown mode name makes valueOf throw IllegalArgumentException; an empty value leaves
		// the mode null so validateBackupRestore treats it as unset.
		String lb = currentComp.optString(decryptString(-25453, 20484));
		if (!StringUtils.isEmpty(lb)) {
			latBackupRestoreMode = BackupRestoreMode.valueOf(lb);
		}
		
		String incb = newComp.optString(decryptString(-25455, 8793));
		if (!StringUtils.isEmpty(incb))
			incomingComponentBackupMode = BackupRestoreMode.valueOf(incb);
		
		// For a server, passing validateBackupRestore is enough; one value is copied from newComp
		// and the mutated currentComp is returned.
		if (componentType == ComponentType.SERVER) {
			String component = currentComp.optString(decryptString(-25456, -24189));
			validateBackupRestore(decryptString(-25470, -27083) + component, latBackupRestoreMode,
					incomingComponentBackupMode, latestTime, incomingTime);
			currentComp.put(decryptString(-25421, 9858), newComp.optString(decryptString(-25411, -29364)));
			
			return currentComp;
		} else if (componentType == ComponentType.DATASTORE) {
			// An incremental datastore restore needs type arrays on both sides. Their entries are
			// compared pairwise ignoring case, up to the shorter length. Incoming [a, b] against
			// current [a] compares only index 0 and passes.
			if (requestMode == BackupRestoreMode.INCREMENTAL) {
				JSONArray types = newComp.optJSONArray(decryptString(-25463, 13874));
				if (types != null && types.length() != 0) {
					JSONArray ctypes = currentComp.optJSONArray(decryptString(-25450, 32516));

					if (ctypes != null && ctypes.length() != 0) {
						int size = Math.min(types.length(), ctypes.length());
						for (int i = 0; i < size; i++) {
							if (!StringUtils.equalsIgnoreCase(types.optString(i), ctypes.optString(i))) {
								throw new WebGISException(Messages.DATASTORE_BACKUP_NOT_MATCH.getMessage(
										decryptString(-25458, -24959), requestMode.name(),
										types.get(i), ctypes.get(i)));
							}
						}
					} else {
						String component = currentComp.optString(decryptString(-25446, -30115));
						throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(
								decryptString(-25434, 14849), component));
					}
				} else {
					String incomingURL = newComp.optString(decryptString(-25435, -14623));
					throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS
							.getMessage(decryptString(-25457, 20744), incomingURL));
				}
			}

			// For any request mode, the datastore is accepted only if the two sets of store types
			// overlap. Example: incoming {x, y} and current {y} share y. No overlap gives null.
			JSONArray newTypes = newComp.optJSONArray(decryptString(-25451, 26377));
			JSONArray latestTypes = currentComp.optJSONArray(decryptString(-25415, 27661));
			Set<?> iget = DataStore.fromJSONStoreTypes(newTypes);
			Set<?> pget = DataStore.fromJSONStoreTypes(latestTypes);
			Set<Object> sget = new HashSet<Object>();
			sget.addAll(iget);
			sget.retainAll(pget);

			if (sget.size() > 0) {
				String component = newComp.optString(decryptString(-25429, -24443));
				String webgisId = newComp.optString(decryptString(-25447, -12283));
				// Three values from newComp overwrite those in currentComp, which is returned as
				// the validated record.
				currentComp.put(decryptString(-25469, 19719), component);	
				currentComp.put(decryptString(-25412, -9772), webgisId);
				currentComp.put(decryptString(-25450, 32516),
						newComp.optJSONArray(decryptString(-25450, 32516)));

				return currentComp;
			}
		}
		// Reached by any component type other than SERVER or DATASTORE, or by a datastore with no
		// shared store type.
		return null;
	}

	/**
	 * Groups components by mapping URL and validates each incoming group against the current group
	 * with the same URL. Results are collected in a JSONArray. An incoming mapping URL that the
	 * current components lack causes a printed report and a null result. Records that
	 * getValidatedComponent rejects with null are left out instead of failing the call.
	 */
	public static JSONArray getValidatedComponents(Collection<WebGISComponent> currentComponents,
			Collection<WebGISComponent> newComponents, ComponentType deployType, BackupRestoreMode restoremode) 
					throws JSONException, Exception {
		JSONArray result = new JSONArray();
		Set<String> newMappingURLs = collectMappingUrls(newComponents);
		Set<String> latestMpMappingURLs = collectMappingUrls(currentComponents);

		Set<String> sget = new HashSet<String>(newMappingURLs);
		// The set difference uses exact string equality, so a URL is "new" only if no current
		// component has that exact mapping URL.
		sget.removeAll(latestMpMappingURLs);

		if (sget.size() > 0) {
			validateComponentGroups(sget, newComponents);
			return null;
		}
		
		// Each URL here is also a current mapping URL, so pvalues is never empty below and get(0)
		// is safe.
		for (String url : newMappingURLs) {
			List<WebGISComponent> ivalues = filterByMappingUrl(newComponents, url); 
			List<WebGISComponent> pvalues = filterByMappingUrl(currentComponents, url);
			if (ivalues != null && ivalues.size() > 0) {
				// For servers, only the first component of each group on either side is compared.
				if (deployType == ComponentType.SERVER) {
					JSONObject ival = ivalues.get(0).toJSON();
					JSONObject pval = pvalues.get(0).toJSON();
					JSONObject jso = getValidatedComponent(pval, ival, deployType, restoremode);

					if (jso != null) {
						result.put(jso);
					}
				} else if (deployType == ComponentType.DATASTORE) {
					// Each incoming datastore is paired with the first current datastore that
					// shares a store type. Entries that are null or not DataStore instances are
					// skipped.
					for (WebGISComponent ic : ivalues) {
						if (ic == null || !(ic instanceof DataStore)) {
							continue;
						}

						boolean foundTypeMatch = false;
						Set<?> itypes = ((DataStore) ic).getStoreTypes();
						if (itypes != null && itypes.size() > 0) {
							for (WebGISComponent pc : pvalues) {
								if (pc instanceof DataStore) {
									DataStore pd = (DataStore) pc;
									Set<?> ptypes = pd.getStoreTypes();
									Set<Object> sy = new HashSet<Object>();
									sy.addAll(itypes);
									sy.retainAll(ptypes);

									if (sy.size() > 0) {
										foundTypeMatch = true;

										// Called for its checks, which can throw when no token or
										// primary URL is available; the comparison below uses pc
										// as it was.
										ValidationUtil.validateDataStore(pd);

										JSONObject ival = ic.toJSON();
										JSONObject pval = pc.toJSON();

										JSONObject jso = getValidatedComponent(pval, ival, 
												deployType, restoremode);

										if (jso != null) {
											result.put(jso);
										}

										// Stops at the first current datastore with a shared type,
										// so at most one result is added per incoming datastore
										// from this loop.
										break;
									}
								}
							}
						}

						// With no shared type, the incoming datastore is compared against the
						// first current component, after resolving its primary admin URL.
						if (!foundTypeMatch) {
							WebGISComponent pd = pvalues.get(0);

							pd = ValidationUtil.validateDataStore((DataStore) pd);

							JSONObject ival = ic.toJSON();
							JSONObject pval = pd.toJSON();
							JSONObject jso = getValidatedComponent(pval, ival, deployType, restoremode);

							if (jso != null) {
								result.put(jso);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Resolves the primary admin URL of a datastore through the server it is
	 * registered with.
	 * 
	 * @param datastore - the datastore object.
	 * @return null for a null datastore, the same datastore if it has no server, otherwise the datastore
	 *         updated with the primary datastore admin URL.
	 * @throws Exception - if no token can be generated for the server or no primary datastore URL is found.
	 */
	public static DataStore validateDataStore(DataStore datastore) throws Exception {
		if (datastore == null) {
			return null;
		}

		Server dpServer = datastore.getServer();
		if (dpServer == null) {
			return datastore;
		}

		// A token for the server's own admin URL is needed before the primary datastore URL can be
		// asked for.
		String stoken = dpServer.generateToken(dpServer.getAdminUrl());

		if (StringUtils.isEmpty(stoken)) {
			throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(dpServer.getProductName()));
		}

		String pdsUrl = WebGISUtil.getPrimaryDataStoreAdminURL(dpServer.getAdminUrl(), stoken,
				dpServer.getAdminUrl());

		// updateAdminUrl returns the datastore that is used and returned from here on.
		if (!StringUtils.isEmpty(pdsUrl))
			datastore = datastore.updateAdminUrl(pdsUrl);
		else {
			throw new WebGISException(Messages.NO_ALIVE_PRIAMRY_DATASTORE_URL.getMessage(datastore.getPublicUrl()));
		}

		return datastore;
	}

	/**
	 * Returns true when every object in backupList has a name, compared ignoring case, that also
	 * appears in restoreList. Null entries are skipped, so an empty backupList gives true. The
	 * first unmatched name is printed and logged, and the method returns false without checking
	 * the rest.
	 */
	private static boolean allNamesMatch(JSONArray restoreList, JSONArray backupList) throws MalformedURLException {
		boolean allNamesMatch = true;
		for (int i = 0; i < backupList.length(); i++) {
			JSONObject pInfo = backupList.optJSONObject(i);
			boolean found = false;

			if (pInfo != null) {
				String pName = pInfo.optString(decryptString(-25456, -24189));

				for (int j = 0; j < restoreList.length(); j++) {
					JSONObject iInfo = restoreList.optJSONObject(j);

					if (iInfo != null) {
						String iName = iInfo.optString(decryptString(-25456, -24189));

						if (StringUtils.equalsIgnoreCase(pName, iName)) {
							found = true;
							break;
						}
					}
				}

				allNamesMatch = allNamesMatch && found;
				if (!allNamesMatch) {
					System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25430, 20858),
							decryptString(-25440, -987), decryptString(-25442, -5911)));
					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25430, 20858),
							decryptString(-25428, -12256), decryptString(-25442, -5911)));
					if (!pName.isEmpty()) {
						System.out.println(pName);
						logger.info(pName);
					}
					System.out.println();
					System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decryptString(-25430, 20858),
							decryptString(-25428, -12256)));
					logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decryptString(-25430, 20858), pName,
							decryptString(-25428, -12256)));
					System.out.println();
					return false;
				}
			}
		}
		return allNamesMatch;
	}

	/**
	 * Accepts a URL when its explicit port is absent (-1), equals the configured port for its
	 * scheme branch, or is 80 in the first branch or 443 in the second. Example: port 8080 with
	 * httpPort 6080 in the first branch throws. A null port for a branch disables that branch's
	 * check.
	 */
	public static boolean validateURLPort(String url, Integer httpPort, Integer httpsPort, String genericStr)
			throws Exception {
		if (StringUtils.isEmpty(url))
			throw new WebGISException(Messages.URL_EMPTY.getMessage(genericStr));

		// parseUrl returns null for anything the URL constructor or toURI rejects, turning both
		// into INVALID_URL.
		URL siteURL = parseUrl(url);
		if (siteURL == null) {
			throw new WebGISException(Messages.INVALID_URL.getMessage(url));
		}

		// check port mismatch
		if (httpPort != null && siteURL.getProtocol().equalsIgnoreCase(decryptString(-25472, 15987))
				&& siteURL.getPort() != httpPort.intValue()
				&& siteURL.getPort() != 80 && siteURL.getPort() != -1)
			throw new MalformedURLException(Messages.INVALID_URL_PORT
					.getMessage(siteURL.getPort(), genericStr + decryptString(-25427, -28990) + url));

		// Same rule as above for the second scheme, with 443 accepted besides httpsPort.
		if (httpsPort != null && siteURL.getProtocol().equalsIgnoreCase(decryptString(-25422, -31113))
				&& siteURL.getPort() != httpsPort.intValue()
				&& siteURL.getPort() != 443 && siteURL.getPort() != -1)
			throw new MalformedURLException(Messages.INVALID_URL_PORT.getMessage(siteURL.getPort(),
					genericStr + decryptString(-25467, -24677) + url));

		return true;
	}

	/**
	 * An empty URL is simply not a match, while a non-empty unparseable one throws INVALID_URL.
	 */
	public static boolean isHttps(String url) {
		if (StringUtils.isEmpty(url))
			return false;

		URL siteURL = parseUrl(url);
		if (siteURL == null) {
			throw new WebGISException(Messages.INVALID_URL.getMessage(url));
		}

		// The scheme is compared ignoring case with the looked-up protocol name.
		if (siteURL.getProtocol().equalsIgnoreCase(decryptString(-25416, -22553)))
			return true;

		return false;
	}

	/**
	 * Checks whether the admin URL of a component is available and a token can be generated for it.
	 * 
	 * @param component - the component to check.
	 * @param waitTime - time in milliseconds since the epoch after which waiting for a token stops.
	 * @throws WebGISException - Runtime exception if any exception caused in the flow.
	 */
	public static boolean isComponentReachable(WebGISComponent component, long waitTime) throws Exception {
		Args.checkForNull(component);

		try {
			String adminURL = component.getAdminUrl();

			// The availability probe has its own five-second deadline, independent of waitTime.
			if (!HttpUtil.isURLAvailable(adminURL, System.currentTimeMillis() + 5000)) {
				logger.error(Messages.NOT_RUN.getMessage(component.getProductName(), adminURL));
				return false;
			}

			String stoken = component.generateToken(adminURL);
			// Retries every five seconds until a token appears or the clock passes waitTime.
			// Example: waitTime set 20000 ms ahead gives about four retries after the first
			// attempt before COMPONENT_TOKEN_EMPTY is thrown.
			while (StringUtils.isEmpty(stoken)) {
				long curTime = System.currentTimeMillis();
				if (curTime > waitTime) {
					logger.error(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
					throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY
							.getMessage(component.getComponentType().getName()));
				}

				try {
					Thread.sleep(5000);
					stoken = component.generateToken(adminURL);
				} catch (InterruptedException e) {
					// keep polling until the deadline
				}
			}
		} catch (WebGISException e) {
			// WebGISException passes through unchanged; any other exception is logged at debug
			// level and wrapped.
			throw e;
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage(), e);
			throw new WebGISException(e.getLocalizedMessage(), e);
		}

		return true;
	}

	/**
	 * Get the host part of a URL.
	 * 
	 * @return the host of the URL, or null if the URL is empty.
	 */
	public static String getHostName(String url) throws MalformedURLException {
		// Returns null for an empty URL; a non-empty malformed one makes the URL constructor throw
		// MalformedURLException.
		String host = null;
		if (!StringUtils.isEmpty(url)) {
			URL siteURL = new URL(url);

			if (siteURL != null) {
				host = siteURL.getHost();
			}
		}
		return host;
	}

	public static boolean isSameUrl(String oldUrl, String newUrl) throws Exception {
		try {
			URI uri1 = null;
			URI uri2 = null;

			if (!StringUtil.isEmpty(oldUrl) && !StringUtil.isEmpty(newUrl)) {
				uri1 = new URI(oldUrl);
				uri2 = new URI(newUrl);

				if (uri1 == null || uri2 == null)
					return false;

				if (uri1.equals(uri2))
					return true;

				if (uri1.getHost().equalsIgnoreCase(uri2.getHost()))
					return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Requires a non-empty provider value and, for the FileSystem provider type, one further
	 * string key. The same JSONObject is returned unchanged.
	 */
	public static JSONObject validateStorageson(JSONObject webgisJSON) throws Exception {
		String newProvider = webgisJSON.optString(decryptString(-25420, -31930));
		if (newProvider == null || newProvider.length() == 0) {
			throw new WebGISException(decryptString(-25459, -11873));
		}

		String existProvider = newProvider;
		if (existProvider == null || existProvider.length() == 0) {
			throw new WebGISException(decryptString(-25431, -13386));
		}
		
		final ProviderType existingProviderType = ProviderType.fromValue(existProvider);
		
		if (existingProviderType == ProviderType.FileSystem)  {
			// getString throws if the required key is missing
			webgisJSON.getString(decryptString(-25443, 2251));
		}
		
		return webgisJSON;
	}
	
	private static URL parseUrl(String urlStr) {
		URL siteURL;
		try {
			siteURL = new URL(urlStr);
		} catch (MalformedURLException e) {
			logger.debug(e.getLocalizedMessage());
			return null;
		}
		try {
			siteURL.toURI();
		} catch (URISyntaxException e) {
			logger.debug(e.getLocalizedMessage());
			return null;
		}
		return siteURL;
	}
	
	/**
	 * Maps each object's value for key to the object. Entries that are not objects or lack the key
	 * are skipped, and a later duplicate value replaces an earlier one.
	 */
	private static Map<String, JSONObject> indexByKey(JSONArray values, String key) {
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		if (values != null && values.length() > 0) {
			for (int k = 0; k < values.length(); k++) {
				JSONObject v = values.optJSONObject(k);
				if (v != null) {
					String vk = v.optString(key);
					if (!StringUtils.isEmpty(vk)) {
						map.put(vk, v);
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * A null or empty collection gives an empty set; components with an empty mapping URL are left
	 * out.
	 */
	private static Set<String> collectMappingUrls(Collection<WebGISComponent> components) {
		Set<String> murls = new HashSet<String>();
		if (components != null && components.size() > 0) {
			for (WebGISComponent ic : components) {
				String imurl = ic.getMappingUrl();
				if (!StringUtils.isEmpty(imurl)) {						
					murls.add(imurl);
				}
			}
		}
		
		return murls;
	}
	
	/**
	 * Matching ignores case, and an empty murl or null collection gives an empty list, never null.
	 */
	private static List<WebGISComponent> filterByMappingUrl(Collection<WebGISComponent> components, String murl) {
		List<WebGISComponent> filtered = new ArrayList<WebGISComponent>();
				
		if (components != null && components.size() > 0
			&& !StringUtils.isEmpty(murl)) {
			for (WebGISComponent component : components) {
				String iurl = component.getMappingUrl();
				if (StringUtils.equalsIgnoreCase(iurl, murl)) {
					filtered.add(component);
				}
			}
		}
		
		return filtered;
	}
	
	/**
	 * Only reports and never throws on its own; the caller returns null afterwards. Servers print
	 * a failure, the mapping URL and the admin URL. Datastores print a failure, the mapping URL,
	 * the admin URL and their store types.
	 */
	private static void validateComponentGroups(Set<String> groups, Collection<WebGISComponent> cc) throws JSONException, Exception {
		if (groups != null && groups.size() > 0) {
			for (String mu : groups) {					
				List<WebGISComponent> components = filterByMappingUrl(cc, mu);
				if (components != null && components.size() > 0) {
					for (WebGISComponent c : components) {
						String adminUrl = c.getAdminUrl();

						if (c instanceof Server) {
							System.out.println(Messages.SERVER_VALIDATION_FAIL.getMessage(decryptString(-25452, -16906)));
							logger.error(Messages.SERVER_VALIDATION_FAIL
									.getMessage(decryptString(-25433, -13571)));
							System.out.println();
							if (!mu.isEmpty()) {
								// mu is reassigned to its text before the separator, so later
								// components in the same group print the shortened value.
								mu = StringUtils.substringBefore(mu, decryptString(-25449, -31208));
								System.out.println(mu);
								logger.info(mu);
								System.out.println();
							}

							if (!adminUrl.isEmpty()) {
								System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(
										decryptString(-25419, 4128), decryptString(-25417, 15439),
										decryptString(-25442, -5911)));
								logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(
										decryptString(-25454, -7621), decryptString(-25413, -20350),
										decryptString(-25442, -5911)));
								System.out.println(adminUrl);
								logger.info(adminUrl);
								System.out.println();
							}
						} else if (c instanceof DataStore) {							
							JSONArray itypes = c.toJSON().optJSONArray(decryptString(-25415, 27661));
							System.out.println(Messages.VALIDATE_PARAM_FAIL
									.getMessage(decryptString(-25432, 24280), decryptString(-25444, -2503)));
							logger.error(Messages.VALIDATE_PARAM_FAIL
									.getMessage(decryptString(-25432, 24280), decryptString(-25425, 2778)));
							System.out.println();
							System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(
									decryptString(-25418, -7760), decryptString(-25432, 24280),
									decryptString(-25442, -5911)));									
							logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(
									decryptString(-25430, 20858), decryptString(-25432, 24280),
									decryptString(-25442, -5911)));									
							if (!mu.isEmpty()) {
								System.out.println(mu);
								logger.info(mu);
							}

							System.out.println();
							if (!adminUrl.isEmpty()) {
								System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25454, -7621), 
										decryptString(-25432, 24280), decryptString(-25442, -5911)));									
								logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25454, -7621), 
										decryptString(-25432, 24280), decryptString(-25442, -5911)));									
								if (!adminUrl.isEmpty()) {
									System.out.println(adminUrl);
									logger.info(adminUrl);
								}
								System.out.println();
							}

							System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25415, 27661),
									decryptString(-25432, 24280), decryptString(-25442, -5911)));
							logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decryptString(-25415, 27661),
									decryptString(-25432, 24280), decryptString(-25442, -5911)));
							if (itypes != null && itypes.length() > 0) {
								System.out.println(itypes.toString());
								logger.info(itypes.toString());
							}
							System.out.println();
						}
					}
				}
			}
		}
	}

	/**
	 * Unmasks by XORing character k with CHUNK_MASK[k % 7], so the mask repeats every seven
	 * characters; character 8 uses CHUNK_MASK[1]. The result is interned.
	 */
	private static String unmaskChunk(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			chars[k] = (char) (chars[k] ^ CHUNK_MASK[k % 7]);
		}
		return new String(chars).intern();
	}

	/**
	 * Turns an id into a table index and decodes that slot once with keys derived from seed. Later
	 * calls with the same index return the cached string, whatever seed they pass, so the first
	 * seed used for an index decides the result.
	 */
	private static String decryptString(int id, int seed) {
		// Only the low 16 bits of id XOR the constant form the index; an id whose low 16 bits are
		// 0x9C91 XOR 5 selects slot 5.
		int index = (id ^ 0xFFFF9C91) & 0xFFFF;
		if (ValidationUtil.decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			// The low byte of the first character picks a shift from KEY_SHIFTS, which lowers both
			// starting keys.
			int shift = KEY_SHIFTS[chars[0] & 0xFF];
			// Each key is a byte of seed minus the shift, wrapped into 0 to 255. A seed low byte
			// of 10 with a shift of 20 gives 246.
			int evenKey = (seed & 0xFF) - shift;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((seed & 0xFFFF) >>> 8) - shift;
			if (oddKey < 0) {
				oddKey += 256;
			}
			for (int k = 0; k < chars.length; k++) {
				if (k % 2 == 0) {
					chars[k] = (char) (chars[k] ^ evenKey);
					// Each key rotates right by three bits within a byte and mixes in the
					// character just decoded, so every character depends on all earlier characters
					// at the same parity.
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xFF;
				} else {
					chars[k] = (char) (chars[k] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xFF;
				}
			}
			// Interning and caching mean every later call for this index returns the same String
			// instance.
			ValidationUtil.decodedStrings[index] = new String(chars).intern();
		}
		return ValidationUtil.decodedStrings[index];
	}

}
