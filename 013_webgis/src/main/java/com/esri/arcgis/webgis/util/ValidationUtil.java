/*
 * Compares a current configuration with an incoming one and checks inputs such as paths, URLs,
 * ports, component reachability, and the backup/restore modes and base times of portal, server and
 * data-store entries. The portal and component checks pick matching entries from two JSON sets and
 * react in one of three ways: they print and log a mismatch and return null, they throw
 * WebGISException, or they return the current entries after copying chosen incoming fields onto
 * them. getValidatedComponents groups components by mapping URL and passes each pair to
 * getValidatedComponent, which calls validateBackupRestore for servers. Storage JSON is encrypted
 * and decrypted through one shared Cryptographer. JSON keys and message arguments come from
 * decodeString, which rebuilds strings from a table filled when the class loads and caches each
 * result.
 */
package com.esri.arcgis.webgis.util;

import com.esri.arcgis.discovery.util.DateTimeUtil;
import com.esri.arcgis.portal.util.Cryptographer;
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

/**
 * All members are static, and the private constructor prevents instances. Shared state is the
 * logger, the cryptographer and the two string tables.
 */
public class ValidationUtil {

	/**
	 * The logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ValidationUtil.class);

	/**
	 * One instance is shared by encryptStorageJson and decryptStorageJson, so a payload written by
	 * one is read back by the other through the same object.
	 */
	private static final Cryptographer cryptographer = new Cryptographer();

	/**
	 * Instantiates a new validation util.
	 */
	private ValidationUtil() {
	}

	/**
	 * Validate directory path
	 *
	 * @param directoryName the directory path
	 * @throws Exception if directory path is invalid
	 */
	public static void validateDirectory(final String directoryName) throws Exception {
		// The checks run in this order so each failure gets its own message. A missing path would
		// also fail isDirectory, so existence is tested first and reports FOLDER_NOT_EXISTS rather
		// than NOT_FOLDER. A null name fails here with NullPointerException, not WebGISException.
		if (directoryName.isEmpty()) {
			throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
		}

		if (!new File(directoryName).exists()) {
			throw new WebGISException(Messages.FOLDER_NOT_EXISTS.getMessage(directoryName));
		}

		if (!new File(directoryName).isDirectory()) {
			throw new WebGISException(Messages.NOT_FOLDER.getMessage(directoryName));
		}

		// Runs only once the path is known to be an existing directory. FileUtil.canWrite decides
		// whether it is writable.
		if (!FileUtil.canWrite(directoryName)) {
			throw new WebGISException(Messages.FOLDER_HAS_NO_WRITE_ACCESS.getMessage(directoryName));
		}
	}

	/**
	 * Validate file path.
	 *
	 * @param filePath the file path
	 * @throws Exception if the file path is invalid
	 */
	public static void validateFile(final String filePath) throws Exception {
		// Passing a null message selects the plain FILE_NOT_EXISTS text in the two-argument
		// overload.
		validateFile(filePath, null);
	}

	/**
	 * Validate file path. This method checks if the input path exists and is a file.
	 *
	 * @param filePath the file path
	 * @param message  the message used when the file does not exist
	 * @throws Exception if the file path is invalid
	 */
	public static void validateFile(final String filePath, final String message) throws Exception {
		if (filePath.isEmpty()) {
			throw new WebGISException(Messages.FILE_EMPTY.getMessage());
		}

		if (!new File(filePath).exists()) {
			// The caller's message is used only for the missing-file case. The empty-path and
			// not-a-file errors use fixed messages.
			if (StringUtil.isEmpty(message)) {
				throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(filePath));
			}

			throw new WebGISException(Messages.FILE_NOT_EXISTS_MSG.getMessage(message, filePath));
		}

		// Runs after the existence test, so a path that exists but is a directory reports
		// NOT_FILE.
		if (!new File(filePath).isFile()) {
			throw new WebGISException(Messages.NOT_FILE.getMessage(filePath));
		}
	}

	/**
	 * Validate the portal info in the webgis config
	 *
	 * @param webGISConfig the webgis config
	 * @throws MalformedURLException the malformed url exception
	 */
	public static void validateWebGISInfo(final JSONObject webGISConfig) throws MalformedURLException {

		// optJSONArray gives null both when the key is absent and when its value is not an array,
		// so both cases end in the same error below.
		final JSONArray portals = webGISConfig.optJSONArray(ComponentType.PORTAL.getJSONName());

		if (portals == null || portals.length() == 0) {
			logger.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
			throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
		}

		// Only the first element is checked. optJSONObject returns null when that element is not a
		// JSON object, for example a string.
		final JSONObject portal = portals.optJSONObject(0);
		if (portal == null) {
			logger.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
			throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getName()));
		}
	}

	/**
	 * Gets the validated portals.
	 *
	 * @param currentPortals  the current portals config
	 * @param incomingPortals the incoming (source) portals config
	 * @return the validated portals
	 * @throws MalformedURLException the malformed url exception
	 */
	public static JSONArray getValidatedPortals(final JSONArray currentPortals, final JSONArray incomingPortals) throws MalformedURLException {

		// There are three outcomes. Null means a mismatch was printed and logged. An empty array
		// means there was nothing to compare. A one-element array holds the current portal after
		// its checks passed and an incoming field was copied onto it. Callers must tell null apart
		// from empty.
		final JSONArray validatedPortals = new JSONArray();

		// Only the first entry of each array is compared; any further portals are ignored.
		final JSONObject incomingPortal = incomingPortals.optJSONObject(0);
		final JSONObject currentPortal = currentPortals.optJSONObject(0);

		// optString yields a non-null string even for a missing key, which is why the isEmpty
		// calls on these values below need no null guard.
		if (incomingPortal != null && incomingPortal.length() > 0) {

			final String incomingPath = incomingPortal.optString(decodeString(6501, -13127));
			final String incomingUrl = incomingPortal.optString(decodeString(6512, -3102));
			final String incomingHost = incomingPortal.optString(decodeString(6488, -12906));
			final String incomingVersion = incomingPortal.optString(decodeString(6509, -29614));

			if (currentPortal != null && currentPortal.length() != 0) {

				final String currentUrl = currentPortal.optString(decodeString(6504, -15726));

				final String currentHost = currentPortal.optString(decodeString(6506, -2287));

				// An empty incoming URL skips this check. Otherwise the two URLs must match
				// ignoring case. If they differ, both values are printed and logged and null is
				// returned without an exception.
				if (!StringUtils.isEmpty(incomingUrl) && !StringUtils.equalsIgnoreCase(incomingUrl, currentUrl)) {

					System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(6504, -15726), decodeString(6500, 27732)));

					logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(6504, -15726), decodeString(6500, 27732)));

					System.out.println();
					System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6504, -15726), decodeString(6500, 27732),
							decodeString(6417, -32711)));

					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6504, -15726), decodeString(6500, 27732), decodeString(6473, -25515)));

					System.out.println(incomingUrl);
					logger.info(incomingUrl);

					System.out.println();
					System.out
							.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6504, -15726), decodeString(6500, 27732), WebGISConfigType.CURRENT.getName()));

					logger.info(
							Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6504, -15726), decodeString(6500, 27732), WebGISConfigType.CURRENT.getName()));

					// currentUrl is printed only when set, so a missing current URL leaves just
					// the heading line.
					if (!currentUrl.isEmpty()) {
						System.out.println(currentUrl);
						logger.info(currentUrl);
					}

					System.out.println();
					return null;
				}

				// Reached only when the URL check passed. When the incoming entry has neither host
				// nor URL, incomingVersion is compared with currentHost ignoring case. A
				// non-empty, different value is reported and null is returned. An empty value
				// throws WebGISException. A non-empty equal value falls through to the mode
				// checks.
				if (StringUtils.isEmpty(incomingHost) && StringUtils.isEmpty(incomingUrl)) {
					if (!StringUtils.isEmpty(incomingVersion) && !StringUtils.equalsIgnoreCase(incomingVersion, currentHost)) {
						System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6506, -2287), decodeString(6500, 27732),
								decodeString(6473, -25515)));

						logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6506, -2287), decodeString(6500, 27732), decodeString(6473, -25515)));
						System.out.println(incomingVersion);
						logger.info(incomingVersion);

						System.out.println();
						System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6506, -2287), decodeString(6500, 27732),
								WebGISConfigType.CURRENT.getName()));

						logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6506, -2287), decodeString(6500, 27732),
								WebGISConfigType.CURRENT.getName()));

						if (!currentHost.isEmpty()) {
							System.out.println(currentHost);
							logger.info(currentHost);
						}

						System.out.println();
						System.out
								.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(6506, -2287), decodeString(6500, 27732)));

						logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(6506, -2287), decodeString(6500, 27732)));

						System.out.println();
						return null;
					} else if (StringUtils.isEmpty(incomingVersion)) {
						logger.error(Messages.FAIL_GET_INFO.getMessage(decodeString(6500, 27732), WebGISConfigType.INCOMING.getName()));

						throw new WebGISException(Messages.FAIL_GET_INFO.getMessage(decodeString(6500, 27732), WebGISConfigType.INCOMING.getName()));
					}
				}

				// getLong throws JSONException when a key is missing or not numeric, so both
				// portals must carry a base time. The value read from currentPortal fills
				// validateBackupRestore's currentBaseTime parameter, and the value read from
				// incomingPortal fills incomingbaseTime.
				final long parseBaseTime = currentPortal.getLong(decodeString(6489, -22741));
				final long currentBaseTime = incomingPortal.getLong(decodeString(6515, -14350));

				BackupRestoreMode currentBkpRstMode = null;
				BackupRestoreMode incomingBkpRstMode = null;

				// A mode string must be an exact enum constant name. Enum.valueOf throws
				// IllegalArgumentException for anything else, including a different letter case.
				// An empty string leaves the mode null, which validateBackupRestore treats as not
				// set.
				final String sCurrentBkpRstMode = currentPortal.optString(decodeString(6493, -27820));
				if (!StringUtils.isEmpty(sCurrentBkpRstMode)) {
					currentBkpRstMode = BackupRestoreMode.valueOf(sCurrentBkpRstMode);
				}

				final String sIncomingBkpRstMode = incomingPortal.optString(decodeString(6522, 13741));

				if (!StringUtils.isEmpty(sIncomingBkpRstMode)) {
					incomingBkpRstMode = BackupRestoreMode.valueOf(sIncomingBkpRstMode);
				}

				// When the incoming portal sets this flag, the current mode is forced to FULL and
				// written into currentPortal, whatever mode the current portal had. An incoming
				// INCREMENTAL mode will then fail the equality check in validateBackupRestore.
				final boolean useBackupRestore = incomingPortal.optBoolean(decodeString(6503, -31248));
				if (useBackupRestore) {
					currentBkpRstMode = BackupRestoreMode.FULL;
					currentPortal.put(decodeString(6522, 13741), currentBkpRstMode.name());
				}

				// Throws WebGISException on a mode or timestamp conflict, so the portal is added
				// to the result only if this check passes.
				validateBackupRestore(decodeString(6497, -31082) + incomingPath, currentBkpRstMode, incomingBkpRstMode, parseBaseTime, currentBaseTime);

				// currentPortal is the object held in the caller's currentPortals array, so this
				// put and the earlier one change that array's entry as well as the returned one.
				currentPortal.put(decodeString(6475, -31728), incomingPortal.optString(decodeString(6476, -20629)));

				validatedPortals.put(currentPortal);

				return validatedPortals;
			} else {
				// Handles the case where there is no usable current portal. The failure is printed
				// and logged. An empty incoming path then yields an empty array, while a set path
				// is printed and null is returned.
				System.out.println(Messages.FAIL_GET_INFO.getMessage(decodeString(6421, -8573), WebGISConfigType.CURRENT.getName()));
				logger.error(Messages.FAIL_GET_INFO.getMessage(decodeString(6500, 27732), WebGISConfigType.CURRENT.getName()));

				if (StringUtils.isEmpty(incomingPath)) {
					return validatedPortals;
				}

				System.out.println(decodeString(6516, 20675) + incomingPath);
				logger.error(decodeString(6487, 26019) + incomingPath);
				return null;
			}

		}

		// An absent or empty incoming portal skips every check, even when the current side is
		// empty too.
		return validatedPortals;
	}

	/**
	 * Validate the modes and timestamps defined in source and target component
	 *
	 * @param componentName      the component name
	 * @param currentBkpRstMode  the current backup restore mode
	 * @param incomingBkpRstMode the incoming backup restore mode
	 * @param currentBaseTime    the current base time
	 * @param incomingbaseTime   the incoming base time
	 */
	public static void validateBackupRestore(final String componentName, final BackupRestoreMode currentBkpRstMode, final BackupRestoreMode incomingBkpRstMode,
			final long currentBaseTime, final long incomingbaseTime) {

		// The mode check applies only when the incoming side names a mode; the current side must
		// then name the same one. Example: incoming FULL with current INCREMENTAL throws
		// INVALID_BACKUP_FILE. An incoming null passes this part with any current mode.
		if (incomingBkpRstMode != null) {

			if (currentBkpRstMode == null) {
				logger.error(Messages.NO_BACKUP_RESTORE_MODE.getMessage(componentName));
				throw new WebGISException(Messages.NO_BACKUP_RESTORE_MODE.getMessage(componentName));
			}

			if (currentBkpRstMode != incomingBkpRstMode) {
				logger.error(Messages.INVALID_BACKUP_FILE.getMessage(incomingBkpRstMode.name(), currentBkpRstMode.name(), componentName));
				throw new WebGISException(
						Messages.INVALID_BACKUP_FILE.getMessage(incomingBkpRstMode.name(), currentBkpRstMode.name(), componentName));

			}
		}

		// The timestamp rules apply only to an INCREMENTAL current mode, whatever the incoming
		// mode was. A current base time of 0 always fails. If the incoming time is also 0, the
		// message asks for a full backup; otherwise it asks for a full restore.
		if (currentBkpRstMode != null && currentBkpRstMode == BackupRestoreMode.INCREMENTAL) {

			if (currentBaseTime == 0) {
				if (incomingbaseTime == 0) {
					logger.error(Messages.FULL_BACKUP_REQUIRED.getMessage(componentName));
					throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(componentName));
				} else {
					logger.error(Messages.FULL_RESTORE_REQUIRED.getMessage(componentName));
					throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(componentName));
				}
			}

			// An incoming time of 0 is accepted; only a positive incoming time must equal the
			// current one. Example: current 1000 with incoming 2000 throws INVALID_BASE_TIMESTAMP,
			// with both times formatted by DateTimeUtil. Incoming 0 or 1000 passes.
			if (incomingbaseTime > 0 && incomingbaseTime != currentBaseTime) {
				logger.error(Messages.INVALID_BASE_TIMESTAMP.getMessage(componentName, DateTimeUtil.getFormattedZonedDateTime(incomingbaseTime),
						DateTimeUtil.getFormattedZonedDateTime(currentBaseTime)));
				throw new WebGISException(Messages.INVALID_BASE_TIMESTAMP.getMessage(componentName, DateTimeUtil.getFormattedZonedDateTime(incomingbaseTime),
						DateTimeUtil.getFormattedZonedDateTime(currentBaseTime)));
			}
		}
	}

	/**
	 * Validate the mode and timestamp of a component for the given request
	 *
	 * @param type              the request type
	 * @param componentName     the component name
	 * @param currentBkpRstMode the current backup restore mode
	 * @param currentBaseTime   the current base time
	 */
	public static void validateComponentBackupRestoreModeAndTimeStamp(WebGISRequestType type, final String componentName, final BackupRestoreMode currentBkpRstMode,
			final long currentBaseTime) {

		// Applies the timestamp rule to one side only. An INCREMENTAL component with base time 0
		// fails, with a backup message for EXPORT and a restore message for IMPORT. Any other
		// request type, any other mode, or a non-zero base time passes silently.
		if (currentBkpRstMode != null && currentBkpRstMode == BackupRestoreMode.INCREMENTAL) {

			if (currentBaseTime == 0) {
				if (type == WebGISRequestType.EXPORT) {
					logger.error(Messages.FULL_BACKUP_REQUIRED.getMessage(componentName));
					throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(componentName));
				}
				if (type == WebGISRequestType.IMPORT) {
					logger.error(Messages.FULL_RESTORE_REQUIRED.getMessage(componentName));
					throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(componentName));
				}
			}

		}
	}

	/**
	 * Gets the validated components (only server and datastore)
	 *
	 * @param liveComponents     the current components
	 * @param incomingComponents the source components
	 * @param componentType      the component type
	 * @param mode               the backup restore mode
	 * @return the validated components
	 * @throws JSONException the json exception
	 * @throws Exception     the exception
	 */
	public static JSONArray getValidatedComponents(Collection<WebGISComponent> liveComponents, Collection<WebGISComponent> incomingComponents,
			final ComponentType componentType, final BackupRestoreMode mode) throws JSONException, Exception {

		// Returns null after printing the mismatches when any incoming mapping URL has no live
		// counterpart. Otherwise it returns an array, possibly empty, of validated live component
		// configs.
		final JSONArray validatedComponents = new JSONArray();

		final Set<String> incomingMappingUrls = collectMappingUrls(incomingComponents);
		final Set<String> currentMappingURLs = collectMappingUrls(liveComponents);

		// The difference uses exact string equality from HashSet, while filterByMappingUrl groups
		// ignoring case. Example: incoming URLs {a, b} and live {a} leave {b}, so b's incoming
		// components are reported and nothing is validated.
		Set<String> diffSet = new HashSet<String>(incomingMappingUrls);
		diffSet.removeAll(currentMappingURLs);
		if (diffSet.size() > 0) {
			reportComponentMismatches(diffSet, incomingComponents);
			return null;
		}

		// Both groups are non-empty here. Each URL came from the incoming set and, after the
		// difference check, also occurs unchanged in the live set, so get(0) on either list cannot
		// fail.
		for (final String liveUrl : incomingMappingUrls) {
			final List<WebGISComponent> incomingGroup = filterByMappingUrl(incomingComponents, liveUrl);
			final List<WebGISComponent> liveGroup = filterByMappingUrl(liveComponents, liveUrl);

			if (incomingGroup == null || incomingGroup.size() <= 0) {
				continue;
			}

			// For servers, only the first component of each group on each side is compared.
			// getValidatedComponent throws on a URL or mode conflict.
			if (componentType == ComponentType.SERVER) {
				final JSONObject incomingServer = incomingGroup.get(0).toJSON();
				final JSONObject currentServer = liveGroup.get(0).toJSON();

				final JSONObject validated = getValidatedComponent(currentServer, incomingServer, componentType, mode);
				if (validated != null) {
					validatedComponents.put(validated);
				}
			}

			if (componentType != ComponentType.DATASTORE) {
				continue;
			}

			// Each incoming data store is paired with the first live data store in its group that
			// shares at least one store type. Example: incoming types {A, B} against live [X {C},
			// Y {B}] skips X and validates against Y. The search stops at the first sharing store,
			// whether or not validation produced a result.
			for (final WebGISComponent incomingComponent : incomingGroup) {
				if (incomingComponent == null || !(incomingComponent instanceof DataStore)) {
					continue;
				}

				final Set<?> incomingStoreTypes = ((DataStore) incomingComponent).getStoreTypes();

				boolean compatibleCurrent = false;
				if (incomingStoreTypes != null && incomingStoreTypes.size() > 0) {
					for (final WebGISComponent liveComponent : liveGroup) {
						if (!(liveComponent instanceof DataStore)) {
							continue;
						}
						final Set<?> currentStoreTypes = ((DataStore) liveComponent).getStoreTypes();
						final Set<Object> commonStoreTypes = new HashSet<Object>();
						commonStoreTypes.addAll(incomingStoreTypes);
						commonStoreTypes.retainAll(currentStoreTypes);
						if (commonStoreTypes.size() <= 0) {
							continue;
						}

						compatibleCurrent = true;
						final JSONObject currentDataStore = liveComponent.toJSON();
						final JSONObject validated = getValidatedComponent(currentDataStore, incomingComponent.toJSON(), componentType, mode);
						if (validated == null) {
							break;
						}

						validatedComponents.put(validated);
						break;
					}
				}

				// If no live store shares a type, or the incoming store lists no types, the first
				// live component of the group is used instead. Its result is added only when
				// getValidatedComponent returns one.
				if (!compatibleCurrent) {
					final JSONObject primaryCurrent = liveGroup.get(0).toJSON();
					final JSONObject validated = getValidatedComponent(primaryCurrent, incomingComponent.toJSON(), componentType, mode);
					if (validated != null) {
						validatedComponents.put(validated);
					}
				}
			}
		}

		return validatedComponents;
	}

	/**
	 * Validate the modes and timestamps defined in source and target component
	 *
	 * @param config         the current component config
	 * @param incomingConfig the source component config
	 * @param componentType  the component type
	 * @param mode           the backup restore mode
	 * @return the validated component
	 */
	public static JSONObject getValidatedComponent(final JSONObject config, final JSONObject incomingConfig, final ComponentType componentType,
			final BackupRestoreMode mode) {

		// If either config is null, the method returns null without any checks. The URL comparison
		// ignores case. On a mismatch, both URLs are printed under the title taken from config and
		// the method throws, so a component with a different URL is never returned.
		if (config != null && incomingConfig != null) {

			final String componentUrl = config.optString(decodeString(6511, -2610));

			final String incomingComponentUrl = incomingConfig.optString(decodeString(6418, 23196));

			if (!StringUtils.equalsIgnoreCase(incomingComponentUrl, componentUrl)) {

				final String iTitle = config.optString(decodeString(6464, 1199));

				if (!StringUtils.isEmpty(iTitle)) {
					// Only the text before the first occurrence of the separator is used. If the
					// separator is absent, substringBefore returns the whole title.
					final String title = StringUtils.substringBefore(iTitle, decodeString(6507, -2152));

					if (!StringUtils.isEmpty(componentUrl)) {
						System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6418, 23196), title,
								decodeString(6465, 26210)));

						logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6418, 23196), title,
								decodeString(6521, -17458)));
						System.out.println(" " + componentUrl);
						logger.info(componentUrl);
						System.out.println();
					}

					if (!StringUtils.isEmpty(incomingComponentUrl)) {
						System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6418, 23196), title,
								decodeString(6473, -25515)));

						logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6418, 23196), title,
								decodeString(6473, -25515)));
						System.out.println(" " + incomingComponentUrl);
						logger.info(incomingComponentUrl);
						System.out.println();
					}
				}

				logger.error(Messages.SERVER_VALIDATION_FAIL.getMessage(decodeString(6418, 23196)));
				throw new WebGISException(Messages.SERVER_VALIDATION_FAIL.getMessage(decodeString(6418, 23196)));
			}

			// Both times are read with getLong before the component type is looked at. A config
			// without this key therefore throws JSONException, even for types that would end up
			// returning null.
			final long parseBaseTime = config.getLong(decodeString(6515, -14350));
			final long currentBaseTime = incomingConfig.getLong(decodeString(6515, -14350));

			BackupRestoreMode currentBkpRstMode = null;
			BackupRestoreMode incomingBkpRstMode = null;

			final String sCurrentBkpRstMode = config.optString(decodeString(6522, 13741));
			if (!StringUtils.isEmpty(sCurrentBkpRstMode)) {
				currentBkpRstMode = BackupRestoreMode.valueOf(sCurrentBkpRstMode);
			}

			final String sIncomingBkpRstMode = incomingConfig.optString(decodeString(6522, 13741));

			if (!StringUtils.isEmpty(sIncomingBkpRstMode)) {
				incomingBkpRstMode = BackupRestoreMode.valueOf(sIncomingBkpRstMode);
			}

			// Servers go through validateBackupRestore with config as the current side. On
			// success, one incoming field is copied into config, and config itself, not a copy, is
			// returned.
			if (componentType == ComponentType.SERVER) {
				final String serverName = config.optString(decodeString(6505, 11848));

				validateBackupRestore(decodeString(6513, 8920) + serverName, currentBkpRstMode, incomingBkpRstMode, parseBaseTime, currentBaseTime);
				config.put(decodeString(6476, -20629), incomingConfig.optString(decodeString(6476, -20629)));

				return config;
			}

			// This is the incremental data-store rule. Both sides need a non-empty backup-name
			// array, and the names are compared by position, ignoring case, up to the shorter
			// length. Example: incoming [a, b, c] with current [a, b] passes; [a, x] against [a,
			// b] throws DATASTORE_BACKUP_NOT_MATCH at index 1. A missing array on either side
			// throws BACKUP_DATASTORE_NO_ANCESTORS.
			if (componentType == ComponentType.DATASTORE && mode == BackupRestoreMode.INCREMENTAL) {

				final JSONArray backupNamesJSON = incomingConfig.optJSONArray(decodeString(6496, 30990));

				if (backupNamesJSON != null && backupNamesJSON.length() != 0) {

					final JSONArray parse_backupNames = config.optJSONArray(decodeString(6479, -21117));

					if (parse_backupNames != null && parse_backupNames.length() != 0) {

						final int namesLength = Math.min(backupNamesJSON.length(), parse_backupNames.length());

						for (int i = 0; i < namesLength; i++) {

							if (!StringUtils.equalsIgnoreCase(backupNamesJSON.optString(i), parse_backupNames.optString(i))) {
								throw new WebGISException(Messages.DATASTORE_BACKUP_NOT_MATCH
										.getMessage(decodeString(6495, 25039), mode.name(), backupNamesJSON.get(i), parse_backupNames.get(i)));
							}

						}

					} else {
						final String ancestors = config.optString(decodeString(6520, 31942));

						throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(decodeString(6480, 5326), ancestors));
					}

				} else {
					final String ancestors = incomingConfig.optString(decodeString(6520, 31942));

					throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(decodeString(6508, 30012), ancestors));
				}
			}

			// Applies in every mode, after the incremental check. Without at least one common
			// store type the pair is not a match and null is returned, which
			// getValidatedComponents treats as nothing to add.
			if (componentType == ComponentType.DATASTORE) {

				final JSONArray incomingStoreTypesJSON = incomingConfig.optJSONArray(decodeString(6492, -24656));
				final JSONArray TypesJSON = config.optJSONArray(decodeString(6492, -24656));

				final Set<?> incomingStoreTypes = DataStore.fromJSONStoreTypes(incomingStoreTypesJSON);
				final Set<?> currentStoreTypes = DataStore.fromJSONStoreTypes(TypesJSON);

				final Set<Object> combStoreTypes = new HashSet<Object>();
				combStoreTypes.addAll(incomingStoreTypes);
				combStoreTypes.retainAll(currentStoreTypes);

				if (combStoreTypes.size() <= 0) {
					return null;
				}

				// On a match, incoming values overwrite entries in config, and config's
				// backup-name array is replaced by the incoming one.
				config.put(decodeString(6486, -21908), incomingConfig.optString(decodeString(6498, -14640)));
				config.put(decodeString(6524, 30725), incomingConfig.optString(decodeString(6470, -32758)));

				final JSONArray backupNames = incomingConfig.optJSONArray(decodeString(6479, -21117));
				config.put(decodeString(6479, -21117), backupNames);

				return config;
			}
		}

		// Reached for null inputs and for component types other than server and data store.
		return null;
	}

	/**
	 * Every named entry of inputConfig must match, ignoring case, the name of some entry in
	 * existing. The first name without a match is printed and logged and false is returned. Null
	 * entries in inputConfig are skipped, and an empty inputConfig yields true.
	 */
	private static boolean allNamesPresent(final JSONArray existing, final JSONArray inputConfig) throws MalformedURLException {

		boolean present = true;
		boolean foundName = false;
		for (int i = 0; i < inputConfig.length(); i++) {

			final JSONObject input = inputConfig.optJSONObject(i);

			if (input != null) {
				final String name = input.optString(decodeString(6505, 11848));
				foundName = false;
				for (int j = 0; j < existing.length(); j++) {

					final JSONObject exist = existing.optJSONObject(j);

					if (exist != null && StringUtils.equalsIgnoreCase(name, exist.optString(decodeString(6505, 11848)))) {
						foundName = true;
						break;
					}

				}
				present = present && foundName;

				if (!present) {

					System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6517, 20403), decodeString(6502, 3736),
							decodeString(6473, -25515)));

					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6517, 20403), decodeString(6490, 31402),
							decodeString(6473, -25515)));

					if (!name.isEmpty()) {
						System.out.println(name);
						logger.info(name);
					}

					System.out.println();
					System.out.println(
							Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(6517, 20403), decodeString(6490, 31402)));

					logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(6517, 20403), name, decodeString(6490, 31402)));

					System.out.println();

					return false;
				}
			}
		}
		return present;
	}

	/**
	 * @param urlStr    the url
	 * @param httpPort  the http port
	 * @param httpsPort the https port
	 * @param location  the name used in the error messages
	 * @return true if the port defined in the <code>urlStr</code> matches the port of its protocol
	 * @throws Exception if the port defined in the <code>urlStr</code> is different from the given port
	 */
	public static boolean validateURLPort(final String urlStr, final Integer httpPort, final Integer httpsPort, final String location) throws Exception {

		// The checks run in order: empty string, unparsable URL, then the port rule for the URL's
		// protocol. The method either returns true or throws; it never returns false.
		if (StringUtils.isEmpty(urlStr)) {
			throw new WebGISException(Messages.URL_EMPTY.getMessage(location));
		}

		final URL url = toUrl(urlStr);

		if (url == null) {
			throw new WebGISException(Messages.INVALID_URL.getMessage(urlStr));
		}

		// Each port parameter is checked only when it is given and the URL's protocol matches the
		// looked-up name, ignoring case. The accepted ports are the given one, 80, and -1, which
		// URL.getPort returns when no port is written. Example: httpPort 8080 with an explicit
		// 9090 throws MalformedURLException; the same URL without a port passes.
		if (httpPort != null && url.getProtocol().equalsIgnoreCase(decodeString(6510, 22629))) {
			if (url.getPort() != httpPort && url.getPort() != 80 && url.getPort() != -1) {
				throw new MalformedURLException(
						Messages.INVALID_URL_PORT.getMessage(url.getPort(), location + decodeString(6526, 8772) + urlStr));
			}
		}

		// Same rule with httpsPort and 443 as the other accepted value. A URL whose protocol
		// matches neither looked-up name passes both checks.
		if (httpsPort != null && url.getProtocol().equalsIgnoreCase(decodeString(6525, 8494))) {
			if (url.getPort() != httpsPort && url.getPort() != 443 && url.getPort() != -1) {
				throw new MalformedURLException(
						Messages.INVALID_URL_PORT.getMessage(url.getPort(), location + decodeString(6518, -14226) + urlStr));
			}
		}

		return true;
	}

	public static boolean isHttps(final String urlStr) {

		// Empty input is simply not a match. A non-empty string that toUrl rejects throws
		// INVALID_URL instead of returning false.
		if (StringUtils.isEmpty(urlStr)) {
			return false;
		}

		final URL url = toUrl(urlStr);

		if (url == null) {
			throw new WebGISException(Messages.INVALID_URL.getMessage(urlStr));
		}

		return url.getProtocol().equalsIgnoreCase(decodeString(6468, -19849));
	}

	/**
	 * Is component reachable.
	 *
	 * @param component the component
	 * @param endTime   the end time
	 * @return true, if successful
	 * @throws Exception if no token could be generated before the end time
	 */
	public static boolean isComponentReachable(final WebGISComponent component, long endTime) throws Exception {
		// Works in two stages. First the admin URL must answer a 5-second probe; otherwise the
		// method logs and returns false. Then a token must be obtained before endTime; otherwise
		// the method throws. So false means the component is not answering, while an exception
		// means it answered but gave no token, or something else failed.
		Args.checkForNull(component);

		boolean reachable = false;

		try {
			String adminUrl = component.getAdminUrl();
			// The probe deadline is fixed at 5000 ms from now and does not depend on endTime.
			if (!HttpUtil.isURLAvailable(adminUrl, (System.currentTimeMillis() + (5 * 1000)))) {
				logger.error(Messages.NOT_RUN.getMessage(component.getProductName(), adminUrl));
				return reachable;
			}

			String url = adminUrl;
			String token = component.generateToken(url);

			// endTime is checked before each wait, so the last wait can end up to 5 seconds plus
			// one token call past endTime. Example: with endTime 60 000 ms away and fast token
			// calls, there are about twelve retries before the error.
			while (StringUtils.isEmpty(token)) {
				if (System.currentTimeMillis() > endTime) {
					logger.error(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
					throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
				}
				try {
					Thread.sleep(5 * 1000);
					token = component.generateToken(url);
				} catch (InterruptedException e) {
					// retry after an interrupted wait
				}
			}

			reachable = true;
		} catch (WebGISException exp) {
			throw exp;
		} catch (Exception exp) {
			logger.debug(exp.getLocalizedMessage(), exp);
			throw new WebGISException(exp.getLocalizedMessage(), exp);
		}

		return reachable;
	}

	/**
	 * Gets the host name.
	 *
	 * @param adminURL the admin URL
	 * @return the host name
	 * @throws MalformedURLException the malformed url exception
	 */
	public static String getHostName(final String adminURL) throws MalformedURLException {
		String hostName = null;

		// Empty or null input returns null. A non-empty string that is not a valid URL throws
		// MalformedURLException from the URL constructor.
		if (StringUtils.isEmpty(adminURL)) {
			return hostName;
		}

		final URL adminUrl = new URL(adminURL);
		if (adminUrl != null) {
			hostName = adminUrl.getHost();
		}

		return hostName;
	}

	/**
	 * Checks if the given url are same.
	 *
	 * @param u1 the u1
	 * @param u2 the u2
	 * @return true, if successful url are same
	 * @throws Exception the exception
	 */
	public static boolean isSameUrl(String u1, String u2) throws Exception {
		try {
			// Two URLs count as the same when the parsed URIs are equal or, failing that, when
			// their hosts match ignoring case. The second test does not compare scheme, port or
			// path.
			if (StringUtil.isEmpty(u1) || StringUtil.isEmpty(u2)) {
				return false;
			}

			URI uri1 = new URI(u1);
			URI uri2 = new URI(u2);

			if (uri1 == null || uri2 == null) {
				return false;
			}

			if (uri1.equals(uri2)) {
				return true;
			}

			// A URI without a host, such as a relative one, has a null getHost. On the first URI
			// that throws NullPointerException, which the catch turns into false. On the second
			// URI, equalsIgnoreCase simply returns false.
			if (uri1.getHost().equalsIgnoreCase(uri2.getHost())) {
				return true;
			}
		} catch (Exception exp) {
			// an unparsable url is treated as a different url
		}

		return false;
	}

	public static String decryptStorageJson(String json) {
		try {
			JSONObject jsonObj = null;
			try {
				// Input that is not a JSON object is rejected with its own message before the
				// generic wrapper below can apply.
				jsonObj = new JSONObject(json);
			} catch (Exception exp) {
				throw new WebGISException(decodeString(6467, 863));
			}

			// The payload is decrypted only when the flag reads true. Without the flag, encrypted
			// stays false and the JSON is returned re-serialized but with the same content.
			boolean encrypted = false;
			if (jsonObj.has(decodeString(6527, -3436))) {
				encrypted = jsonObj.getBoolean(decodeString(6485, 18673));
			}

			if (encrypted && jsonObj.has(decodeString(6471, -12713))) {
				String str = jsonObj.getString(decodeString(6523, 29008));
				str = cryptographer.decrypt(str);

				// Decrypted text that parses as a JSON object is stored back as an object, which
				// reverses encryptStorageJson for object payloads; other text stays a string. The
				// flag is then set to false so the output is marked as plain.
				try {
					JSONObject connObj = new JSONObject(str);
					jsonObj.put(decodeString(6523, 29008), connObj);
				} catch (Exception e) {
					// Not a json object, keep it as a plain string
					jsonObj.put(decodeString(6523, 29008), str);
				}

				jsonObj.put(decodeString(6485, 18673), false);
			}

			// Re-serializing through JSONObject can reorder keys and change spacing compared with
			// the input string.
			json = jsonObj.toString();

		} catch (Exception exp) {
			// WebGISException from the parse step is rethrown as is. Anything else, such as
			// getBoolean failing on a non-boolean flag, is wrapped with a fixed message.
			if (exp instanceof WebGISException) {
				throw (WebGISException) exp;
			} else {
				throw new WebGISException(decodeString(6484, 21311), exp);
			}
		}

		return json;
	}

	public static String encryptStorageJson(String json) {
		try {
			// Invalid JSON is not singled out here; it reaches the single catch below and is
			// wrapped like any other failure.
			JSONObject jsonObj = new JSONObject(json);

			boolean encrypted = false;
			if (jsonObj.has(decodeString(6485, 18673))) {
				encrypted = jsonObj.getBoolean(decodeString(6485, 18673));
			}

			// Input whose flag is already true is left as is, so calling this twice does not
			// encrypt twice. The payload is turned into text with toString, whether it is an
			// object or a string, then encrypted and stored back as a string with the flag set to
			// true.
			if (!encrypted && jsonObj.has(decodeString(6523, 29008))) {
				String str = jsonObj.get(decodeString(6523, 29008)).toString();
				str = cryptographer.encrypt(str);
				jsonObj.put(decodeString(6523, 29008), str);
				jsonObj.put(decodeString(6485, 18673), true);
			}

			json = jsonObj.toString();

		} catch (Exception exp) {
			throw new WebGISException(decodeString(6472, 14199), exp);
		}

		return json;
	}

	/**
	 * Returns null instead of throwing so each caller picks its own error. A string must pass both
	 * the URL constructor and URL.toURI. The constructor accepts some strings that are not valid
	 * URIs, such as one with a space in its path, and those are rejected too.
	 */
	private static URL toUrl(final String s) {

		URL url = null;
		try {
			url = new URL(s);
		} catch (MalformedURLException e) {
			logger.debug(e.getLocalizedMessage());

			return null;
		}

		try {
			url.toURI();
		} catch (URISyntaxException e) {
			logger.debug(e.getLocalizedMessage());

			return null;
		}

		return url;
	}

	public static JSONObject validateStorageson(JSONObject rightNow) throws Exception {
		// optString yields an empty string for a missing key, so a missing or empty provider name
		// throws here before ProviderType.fromValue is reached.
		String providerName = rightNow.optString(decodeString(6478, 15142));

		if (providerName == null || providerName.length() == 0) {
			throw new WebGISException(decodeString(6469, 12437));
		}

		if (providerName == null || providerName.length() == 0) {
			throw new WebGISException(decodeString(6474, 31078));
		}

		ProviderType provider = ProviderType.fromValue(providerName);

		if (provider == ProviderType.FileSystem) {
			// the file system properties must be present
			rightNow.getString(decodeString(6523, 29008));
		}

		// The object passed in is returned unchanged.
		return rightNow;
	}

	/**
	 * Maps each entry's value for key to the entry. Null entries, and entries whose value is empty
	 * or missing, are left out. When two entries share a value, the later one in the array
	 * replaces the earlier.
	 */
	private static Map<String, JSONObject> indexByKey(final JSONArray components, final String key) {
		final Map<String, JSONObject> result = new HashMap<String, JSONObject>();

		if (components == null || components.length() <= 0) {
			return result;
		}

		for (int i = 0; i < components.length(); i++) {
			final JSONObject component = components.optJSONObject(i);
			if (component == null) {
				continue;
			}

			final String value = component.optString(key);
			if (!StringUtils.isEmpty(value)) {
				result.put(value, component);
			}
		}

		return result;
	}

	/**
	 * Gathers the distinct non-empty mapping URLs. A null or empty collection gives an empty set.
	 * An empty incoming side therefore makes getValidatedComponents return an empty array without
	 * validating anything.
	 */
	private static Set<String> collectMappingUrls(final Collection<WebGISComponent> components) {
		final Set<String> mappingUrls = new HashSet<String>();

		if (components == null || components.size() <= 0) {
			return mappingUrls;
		}

		for (final WebGISComponent component : components) {
			final String mappingUrl = component.getMappingUrl();
			if (!StringUtils.isEmpty(mappingUrl)) {
				mappingUrls.add(mappingUrl);
			}
		}

		return mappingUrls;
	}

	/**
	 * Keeps components whose mapping URL equals the given one ignoring case, in the collection's
	 * iteration order. That order decides which component counts as first in
	 * getValidatedComponents.
	 */
	private static List<WebGISComponent> filterByMappingUrl(final Collection<WebGISComponent> components, final String mappingUrl) {
		final List<WebGISComponent> result = new ArrayList<WebGISComponent>();

		if (components == null || components.size() <= 0 || StringUtils.isEmpty(mappingUrl)) {
			return result;
		}

		for (final WebGISComponent component : components) {
			if (StringUtils.equalsIgnoreCase(component.getMappingUrl(), mappingUrl)) {
				result.add(component);
			}
		}

		return result;
	}

	/**
	 * Prints and logs, for each incoming component under a missing mapping URL, that it has no
	 * live counterpart. Servers show the shortened mapping URL and the admin URL. Data stores show
	 * the mapping URL, the admin URL and the store types. Components of other types produce no
	 * output.
	 */
	private static void reportComponentMismatches(final Set<String> missingUrls, final Collection<WebGISComponent> incomingComponents)
			throws JSONException, Exception {
		if (missingUrls == null || missingUrls.size() <= 0) {
			return;
		}

		for (String mappingUrl : missingUrls) {
			final List<WebGISComponent> incomingList = filterByMappingUrl(incomingComponents, mappingUrl);
			if (incomingList == null || incomingList.size() <= 0) {
				continue;
			}

			for (final WebGISComponent component : incomingList) {
				String adminUrl = component.getAdminUrl();
				if (component instanceof Server) {
					System.out.println(Messages.SERVER_VALIDATION_FAIL.getMessage(decodeString(6499, 1200)));
					logger.error(Messages.SERVER_VALIDATION_FAIL.getMessage(decodeString(6519, -5994)));
					System.out.println();

					if (!mappingUrl.isEmpty()) {
						// the shortened url is also used for the following components of this group
						mappingUrl = StringUtils.substringBefore(mappingUrl, decodeString(6416, 20556));
						System.out.println(mappingUrl);
						logger.info(mappingUrl);
						System.out.println();
					}

					if (!adminUrl.isEmpty()) {
						System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6419, -7300), decodeString(6514, 20464),
								decodeString(6473, -25515)));

						logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6491, -26631), decodeString(6477, -21728),
								decodeString(6473, -25515)));
						System.out.println(adminUrl);
						logger.info(adminUrl);
						System.out.println();
					}
				} else if (component instanceof DataStore) {
					JSONObject incomingConfig = component.toJSON();
					JSONArray storeTypes = incomingConfig.optJSONArray(decodeString(6481, -17754));

					System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(6494, -19658), decodeString(6466, 31037)));

					logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(6495, 25039),
							decodeString(6482, 5597)));

					System.out.println();
					System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6483, -7933), decodeString(6495, 25039),
							decodeString(6473, -25515)));


					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6517, 20403), decodeString(6495, 25039),
							decodeString(6473, -25515)));

					if (!mappingUrl.isEmpty()) {
						System.out.println(mappingUrl);
						logger.info(mappingUrl);
					}

					System.out.println();

					if (!adminUrl.isEmpty()) {
						System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6491, -26631), decodeString(6495, 25039),
								decodeString(6473, -25515)));

						logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6491, -26631), decodeString(6495, 25039),
								decodeString(6473, -25515)));

						if (!adminUrl.isEmpty()) {
							System.out.println(adminUrl);
							logger.info(adminUrl);
						}
						System.out.println();
					}

					System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6492, -24656), decodeString(6495, 25039),
							decodeString(6473, -25515)));

					logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(6492, -24656), decodeString(6495, 25039),
							decodeString(6473, -25515)));

					// Store types are printed only when the array exists and is non-empty; the
					// heading above is printed either way.
					if (storeTypes != null) {
						if (storeTypes.length() > 0) {
							System.out.println(storeTypes.toString());
							logger.info(storeTypes.toString());
						}
					}

					System.out.println();
				}
			}
		}
	}

	/**
	 * Rebuilds the string for an id on first use and caches it. The slot is the id XOR 0x1951 kept
	 * to 16 bits. The first character of the stored text picks a seed through seedFor. The key's
	 * low byte minus the seed starts the stream for even positions, and its second byte minus the
	 * seed starts the stream for odd positions, each wrapped into 0 to 255.
	 */
	private static String decodeString(int id, int key) {
		int w = (id ^ 0x1951) & 0xFFFF;
		if (decodedStrings[w] != null) {
			return decodedStrings[w];
		}
		char[] c = encodedStrings[w].toCharArray();
		int seed = seedFor(c[0] & 0xFF);
		// Example with made-up numbers: key 0x1234 and seed 0x20 give k = 0x34 - 0x20 = 0x14 and l
		// = 0x12 - 0x20 + 256 = 0xF2.
		int k = (key & 0xFF) - seed;
		if (k < 0) {
			k += 256;
		}
		int l = ((key & 0xFFFF) >>> 8) - seed;
		if (l < 0) {
			l += 256;
		}
		// Each character is XORed with its stream's current byte. That stream is then rotated
		// right by three bits within eight and mixed with the character just produced, so each
		// output depends on all earlier characters of the same parity. The string must therefore
		// be rebuilt from its first character onward.
		for (int i = 0; i < c.length; i++) {
			if (i % 2 == 0) {
				c[i] = (char) (c[i] ^ k);
				k = ((k >>> 3) | (k << 5)) ^ c[i];
				k = k & 0xFF;
			} else {
				c[i] = (char) (c[i] ^ l);
				l = ((l >>> 3) | (l << 5)) ^ c[i];
				l = l & 0xFF;
			}
		}
		// The result is interned and stored, so later calls for the same id return that instance
		// without decoding again.
		decodedStrings[w] = new String(c).intern();
		return decodedStrings[w];
	}

	// maps the first character of an encoded string to the start value of its key stream
	private static int seedFor(int value) {
		// Only the low byte of the first character is passed in, so values from 0 to 255 arrive
		// here; 255 falls to the default case.
		switch (value) {
		case 0: return 211;
		case 1: return 209;
		case 2: return 65;
		case 3: return 160;
		case 4: return 250;
		case 5: return 108;
		case 6: return 93;
		case 7: return 36;
		case 8: return 81;
		case 9: return 171;
		case 10: return 69;
		case 11: return 146;
		case 12: return 135;
		case 13: return 218;
		case 14: return 67;
		case 15: return 49;
		case 16: return 53;
		case 17: return 159;
		case 18: return 94;
		case 19: return 244;
		case 20: return 95;
		case 21: return 14;
		case 22: return 74;
		case 23: return 66;
		case 24: return 98;
		case 25: return 114;
		case 26: return 201;
		case 27: return 61;
		case 28: return 143;
		case 29: return 71;
		case 30: return 134;
		case 31: return 101;
		case 32: return 9;
		case 33: return 157;
		case 34: return 105;
		case 35: return 190;
		case 36: return 150;
		case 37: return 90;
		case 38: return 38;
		case 39: return 163;
		case 40: return 59;
		case 41: return 138;
		case 42: return 237;
		case 43: return 15;
		case 44: return 79;
		case 45: return 47;
		case 46: return 77;
		case 47: return 183;
		case 48: return 210;
		case 49: return 107;
		case 50: return 142;
		case 51: return 132;
		case 52: return 185;
		case 53: return 34;
		case 54: return 172;
		case 55: return 23;
		case 56: return 39;
		case 57: return 62;
		case 58: return 32;
		case 59: return 214;
		case 60: return 148;
		case 61: return 45;
		case 62: return 3;
		case 63: return 228;
		case 64: return 149;
		case 65: return 96;
		case 66: return 225;
		case 67: return 10;
		case 68: return 224;
		case 69: return 215;
		case 70: return 126;
		case 71: return 2;
		case 72: return 28;
		case 73: return 141;
		case 74: return 205;
		case 75: return 52;
		case 76: return 11;
		case 77: return 72;
		case 78: return 24;
		case 79: return 162;
		case 80: return 246;
		case 81: return 109;
		case 82: return 241;
		case 83: return 217;
		case 84: return 48;
		case 85: return 21;
		case 86: return 115;
		case 87: return 198;
		case 88: return 56;
		case 89: return 180;
		case 90: return 41;
		case 91: return 89;
		case 92: return 178;
		case 93: return 177;
		case 94: return 203;
		case 95: return 123;
		case 96: return 83;
		case 97: return 54;
		case 98: return 63;
		case 99: return 19;
		case 100: return 199;
		case 101: return 179;
		case 102: return 245;
		case 103: return 127;
		case 104: return 187;
		case 105: return 37;
		case 106: return 200;
		case 107: return 12;
		case 108: return 166;
		case 109: return 229;
		case 110: return 154;
		case 111: return 16;
		case 112: return 197;
		case 113: return 68;
		case 114: return 192;
		case 115: return 60;
		case 116: return 247;
		case 117: return 144;
		case 118: return 26;
		case 119: return 58;
		case 120: return 35;
		case 121: return 17;
		case 122: return 44;
		case 123: return 140;
		case 124: return 64;
		case 125: return 235;
		case 126: return 239;
		case 127: return 219;
		case 128: return 13;
		case 129: return 6;
		case 130: return 57;
		case 131: return 165;
		case 132: return 121;
		case 133: return 133;
		case 134: return 174;
		case 135: return 208;
		case 136: return 170;
		case 137: return 234;
		case 138: return 236;
		case 139: return 184;
		case 140: return 169;
		case 141: return 40;
		case 142: return 242;
		case 143: return 129;
		case 144: return 231;
		case 145: return 125;
		case 146: return 29;
		case 147: return 51;
		case 148: return 27;
		case 149: return 87;
		case 150: return 158;
		case 151: return 253;
		case 152: return 188;
		case 153: return 139;
		case 154: return 213;
		case 155: return 75;
		case 156: return 22;
		case 157: return 4;
		case 158: return 85;
		case 159: return 104;
		case 160: return 5;
		case 161: return 8;
		case 162: return 70;
		case 163: return 156;
		case 164: return 216;
		case 165: return 110;
		case 166: return 88;
		case 167: return 186;
		case 168: return 230;
		case 169: return 155;
		case 170: return 120;
		case 171: return 202;
		case 172: return 122;
		case 173: return 176;
		case 174: return 73;
		case 175: return 111;
		case 176: return 196;
		case 177: return 113;
		case 178: return 243;
		case 179: return 55;
		case 180: return 194;
		case 181: return 226;
		case 182: return 112;
		case 183: return 84;
		case 184: return 195;
		case 185: return 137;
		case 186: return 30;
		case 187: return 119;
		case 188: return 128;
		case 189: return 86;
		case 190: return 227;
		case 191: return 212;
		case 192: return 0;
		case 193: return 191;
		case 194: return 232;
		case 195: return 167;
		case 196: return 76;
		case 197: return 223;
		case 198: return 131;
		case 199: return 46;
		case 200: return 80;
		case 201: return 193;
		case 202: return 99;
		case 203: return 168;
		case 204: return 106;
		case 205: return 222;
		case 206: return 251;
		case 207: return 152;
		case 208: return 204;
		case 209: return 25;
		case 210: return 240;
		case 211: return 118;
		case 212: return 145;
		case 213: return 78;
		case 214: return 173;
		case 215: return 20;
		case 216: return 206;
		case 217: return 92;
		case 218: return 97;
		case 219: return 255;
		case 220: return 124;
		case 221: return 117;
		case 222: return 153;
		case 223: return 7;
		case 224: return 103;
		case 225: return 130;
		case 226: return 238;
		case 227: return 220;
		case 228: return 33;
		case 229: return 249;
		case 230: return 233;
		case 231: return 175;
		case 232: return 91;
		case 233: return 1;
		case 234: return 31;
		case 235: return 136;
		case 236: return 100;
		case 237: return 18;
		case 238: return 248;
		case 239: return 164;
		case 240: return 207;
		case 241: return 42;
		case 242: return 181;
		case 243: return 189;
		case 244: return 182;
		case 245: return 254;
		case 246: return 102;
		case 247: return 43;
		case 248: return 147;
		case 249: return 82;
		case 250: return 161;
		case 251: return 50;
		case 252: return 116;
		case 253: return 151;
		case 254: return 252;
		default: return 221;
		}
	}

	/**
	 * Static fields are initialized in order, so this table is filled when the class loads, before
	 * any method can call decodeString.
	 */
	private static final String[] encodedStrings = prepareEncodedStrings();

	/**
	 * Has the same 69 slots as encodedStrings, giving each encoded entry one cache place.
	 */
	private static final String[] decodedStrings = new String[69];

	// splits the two length-prefixed blocks into their strings and removes the first masking layer
	private static String[] prepareEncodedStrings() {
		String[] strings = new String[69];
		int index = 0;
		String chunk = "";
		int length = chunk.length();
		int blockSize = 10;
		int end = -1;
		boolean stop = false;
		// Each pass reads one block, unmasks it and stores it. The character right after a block
		// gives the next block's length and is skipped by the end + 1 step. When one section is
		// used up, the second section is loaded with a first block length of 7. The loop ends
		// after that section.
		while (true) {
			end = end + 1;
			char[] chars = chunk.substring(end, end + blockSize).toCharArray();
			int i = 0;
			do {
				int mask;
				// Each character is XORed with a mask chosen by its position within the block
				// modulo 7. The position count restarts at zero for every block.
				switch (i % 7) {
				case 0:
					mask = 77;
					break;
				case 1:
					mask = 127;
					break;
				case 2:
					mask = 67;
					break;
				case 3:
					mask = 5;
					break;
				case 4:
					mask = 15;
					break;
				case 5:
					mask = 14;
					break;
				default:
					mask = 45;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
				i++;
			} while (i < chars.length);
			strings[index++] = new String(chars).intern();
			end = end + blockSize;
			if (end < length) {
				blockSize = chunk.charAt(end);
				continue;
			}
			if (stop) {
				break;
			}
			chunk = "";
			length = chunk.length();
			blockSize = 7;
			end = -1;
			stop = true;
		}

		return strings;
	}
}
