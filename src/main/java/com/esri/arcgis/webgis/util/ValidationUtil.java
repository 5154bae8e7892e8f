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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtil {
  private static final Logger log;
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  static {
    // Unpacks the encrypted string table; after the first entry each entry is prefixed by its length
    String[] strings = new String[66];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char entryLength = '\b';
    int pos = -1;
    int key = 59;
    boolean lastPart = false;
    while (true) {
      pos++;
      char[] chars = packed.substring(pos, pos + entryLength).toCharArray();
      int j = 0;
      do {
        chars[j] = (char) (chars[j] ^ (key ^ tableMask(j)));
        j++;
      } while (j < chars.length);
      strings[count++] = new String(chars).intern();
      pos += entryLength;
      if (pos < packedLength) {
        entryLength = packed.charAt(pos);
        continue;
      }
      if (lastPart) {
        break;
      }
      packed = "";
      packedLength = "".length();
      entryLength = '\u0005';
      pos = -1;
      key = 80;
      lastPart = true;
    }
    encodedStrings = strings;
    decodedStrings = new String[66];
    log = LoggerFactory.getLogger(ValidationUtil.class);
  }
  
  private ValidationUtil() {}
  
  public static void validateDirectory(String dir) throws Exception
  {
    if (dir.isEmpty())
      throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
    if (!new File(dir).exists())
      throw new WebGISException(Messages.FOLDER_NOT_EXISTS.getMessage(dir));
    if (!new File(dir).isDirectory())
      throw new WebGISException(Messages.NOT_FOLDER.getMessage(dir));
    if (!FileUtil.canWrite(dir))
      throw new WebGISException(Messages.FOLDER_HAS_NO_WRITE_ACCESS.getMessage(dir));
  }
  
  public static void validateFile(String filePath) throws Exception
  {
    validateFile(filePath, null);
  }
  
  public static void validateFile(String filePath, String message) throws Exception
  {
    if (filePath.isEmpty())
      throw new WebGISException(Messages.FILE_EMPTY.getMessage());
    if (!new File(filePath).exists()) {
      if (StringUtil.isEmpty(message)) {
        throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(filePath));
      }
      throw new WebGISException(Messages.FILE_NOT_EXISTS_MSG.getMessage(message, filePath));
    }
    if (!new File(filePath).isFile())
      throw new WebGISException(Messages.NOT_FILE.getMessage(filePath));
  }
  
  public static void validateWebGISInfo(JSONObject webgis) throws MalformedURLException
  {
    JSONArray incomingPortalArray = webgis.optJSONArray(ComponentType.PORTAL.getJSONName());
    if ((incomingPortalArray == null) || (incomingPortalArray.length() == 0)) {
      log.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(new Object[] { ComponentType.PORTAL.getJSONName() }));
      throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(new Object[] { ComponentType.PORTAL.getJSONName() }));
    }
    JSONObject incomingPortal = incomingPortalArray.optJSONObject(0);
    if (incomingPortal == null) {
      log.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(new Object[] { ComponentType.PORTAL.getJSONName() }));
      throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(new Object[] { ComponentType.PORTAL.getName() }));
    }
  }
  
  public static JSONArray getValidatedPortals(JSONArray live, JSONArray incoming) throws MalformedURLException
  {
    JSONArray validatedPortalArray = new JSONArray();

    JSONObject currentPortal = incoming.optJSONObject(0);

    JSONObject livePortal = live.optJSONObject(0);

    if ((currentPortal == null) || (currentPortal.length() <= 0)) {
      return validatedPortalArray;
    }
    String currentPortalName = currentPortal.optString(decodeString(21776, -7262));
    String PortalURL = currentPortal.optString(decodeString(21809, -251));
    String adminURL = currentPortal.optString(decodeString(21781, -26853));
    String currentPortalHostName = currentPortal.optString(decodeString(21787, 1378));
    if ((livePortal == null) || (livePortal.length() == 0))
    {
      System.out.println(Messages.FAIL_GET_INFO.getMessage(new Object[] { decodeString(21761, 19542), WebGISConfigType.CURRENT.getName() }));
      log.error(Messages.FAIL_GET_INFO.getMessage(new Object[] { decodeString(21764, 25614), WebGISConfigType.CURRENT.getName() }));
      if (StringUtils.isEmpty(currentPortalName)) return validatedPortalArray;
      System.out.println(decodeString(21806, 13107) + currentPortalName);
      log.error(decodeString(21771, -15971) + currentPortalName);
      return null;
    }

    String livePortalURL = livePortal.optString(decodeString(21814, -23478));
    String livePortalHostName = livePortal.optString(decodeString(21822, -28647));

    if ((!StringUtils.isEmpty(PortalURL)) && (!StringUtils.equalsIgnoreCase(PortalURL, livePortalURL)))
    {
      System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { decodeString(21814, -23478), decodeString(21764, 25614) }));
      log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { decodeString(21814, -23478), decodeString(21764, 25614) }));
      System.out.println();

      System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21814, -23478), decodeString(21764, 25614), decodeString(21791, 9906) }));
      log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21814, -23478), decodeString(21764, 25614), decodeString(21791, 9906) }));
      System.out.println(PortalURL);
      log.info(PortalURL);
      System.out.println();

      System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21814, -23478), decodeString(21764, 25614), WebGISConfigType.CURRENT.getName() }));
      log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21814, -23478), decodeString(21764, 25614), WebGISConfigType.CURRENT.getName() }));
      if (!livePortalURL.isEmpty())
      {
        System.out.println(livePortalURL);
        log.info(livePortalURL);
      }
      System.out.println();

      return null;
    }

    if ((StringUtils.isEmpty(adminURL)) && (StringUtils.isEmpty(PortalURL))) {
      if ((!StringUtils.isEmpty(currentPortalHostName)) &&
        (!StringUtils.equalsIgnoreCase(currentPortalHostName, livePortalHostName))) {
        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21822, -28647), decodeString(21764, 25614), decodeString(21791, 9906) }));
        log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21822, -28647), decodeString(21764, 25614), decodeString(21791, 9906) }));
        System.out.println(currentPortalHostName);
        log.info(currentPortalHostName);
        System.out.println();

        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21822, -28647), decodeString(21764, 25614), WebGISConfigType.CURRENT.getName() }));
        log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21822, -28647), decodeString(21764, 25614), WebGISConfigType.CURRENT.getName() }));
        if (!livePortalHostName.isEmpty()) {
          System.out.println(livePortalHostName);
          log.info(livePortalHostName);
        }
        System.out.println();
        System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { decodeString(21822, -28647), decodeString(21764, 25614) }));
        log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { decodeString(21822, -28647), decodeString(21764, 25614) }));
        System.out.println();
        return null;
      }
      if (StringUtils.isEmpty(currentPortalHostName)) {
        log.error(Messages.FAIL_GET_INFO.getMessage(new Object[] { decodeString(21764, 25614), WebGISConfigType.INCOMING.getName() }));
        throw new WebGISException(Messages.FAIL_GET_INFO.getMessage(new Object[] { decodeString(21764, 25614), WebGISConfigType.INCOMING.getName() }));
      }
    }

    long liveBaseBackupTimeStamp = livePortal.getLong(decodeString(21792, 29604));
    long currentBaseBackupTimeStamp = currentPortal.getLong(decodeString(21792, 29604));
    BackupRestoreMode liveMode = null;
    BackupRestoreMode currentMode = null;

    String backupRestoreModeStr = livePortal.optString(decodeString(21820, 28869));
    if (!StringUtils.isEmpty(backupRestoreModeStr)) {
      liveMode = BackupRestoreMode.valueOf(backupRestoreModeStr);
    }

    backupRestoreModeStr = currentPortal.optString(decodeString(21820, 28869));
    if (!StringUtils.isEmpty(backupRestoreModeStr)) {
      currentMode = BackupRestoreMode.valueOf(backupRestoreModeStr);
    }

    if (currentPortal.optBoolean(decodeString(21767, -12988))) {
      liveMode = BackupRestoreMode.FULL;
      livePortal.put(decodeString(21820, 28869), liveMode.name());
    }

    validateBackupRestore(decodeString(21812, 24419) + currentPortalName, liveMode, currentMode, liveBaseBackupTimeStamp, currentBaseBackupTimeStamp);

    livePortal.put(decodeString(21769, -16945), currentPortal.optString(decodeString(21769, -16945)));

    validatedPortalArray.put(livePortal);

    return validatedPortalArray;
  }
  
  public static void validateBackupRestore(String productName, BackupRestoreMode currentMode, BackupRestoreMode incomingMode, long currentBaseBackupTimeStamp, long incomingBaseBackupTimeStamp)
  {
    if (incomingMode != null) {
      if (currentMode == null) {
        log.error(Messages.NO_BACKUP_RESTORE_MODE.getMessage(new Object[] { productName }));
        throw new WebGISException(Messages.NO_BACKUP_RESTORE_MODE.getMessage(new Object[] { productName }));
      }
      if (currentMode != incomingMode) {
        log.error(Messages.INVALID_BACKUP_FILE.getMessage(new Object[] { incomingMode.name(), currentMode.name(), productName }));
        throw new WebGISException(Messages.INVALID_BACKUP_FILE.getMessage(new Object[] { incomingMode.name(), currentMode.name(), productName }));
      }
    }

    if ((currentMode == null) || (currentMode != BackupRestoreMode.INCREMENTAL)) {
      return;
    }

    if (currentBaseBackupTimeStamp == 0L) {
      if (incomingBaseBackupTimeStamp == 0L) {
        log.error(Messages.FULL_BACKUP_REQUIRED.getMessage(new Object[] { productName }));
        throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(new Object[] { productName }));
      }
      log.error(Messages.FULL_RESTORE_REQUIRED.getMessage(new Object[] { productName }));
      throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(new Object[] { productName }));
    }

    if ((incomingBaseBackupTimeStamp > 0L) && (incomingBaseBackupTimeStamp != currentBaseBackupTimeStamp)) {
      log.error(Messages.INVALID_BASE_TIMESTAMP.getMessage(new Object[] { productName, DateTimeUtil.getFormattedZonedDateTime(incomingBaseBackupTimeStamp), DateTimeUtil.getFormattedZonedDateTime(currentBaseBackupTimeStamp) }));
      throw new WebGISException(Messages.INVALID_BASE_TIMESTAMP.getMessage(new Object[] { productName, DateTimeUtil.getFormattedZonedDateTime(incomingBaseBackupTimeStamp), DateTimeUtil.getFormattedZonedDateTime(currentBaseBackupTimeStamp) }));
    }
  }
  
  
  public static void validateComponentBackupRestoreModeAndTimeStamp(WebGISRequestType requestType, String productName, BackupRestoreMode mode, long baseBackupTimeStamp)
  {
    if ((mode == null) ||
      (mode != BackupRestoreMode.INCREMENTAL) ||
      (baseBackupTimeStamp != 0L)) return;
    if (requestType == WebGISRequestType.EXPORT) {
      log.error(Messages.FULL_BACKUP_REQUIRED.getMessage(new Object[] { productName }));
      throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(new Object[] { productName }));
    }
    if (requestType == WebGISRequestType.IMPORT) {
      log.error(Messages.FULL_RESTORE_REQUIRED.getMessage(new Object[] { productName }));
      throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(new Object[] { productName }));
    }
  }
  
  public static JSONObject getValidatedComponent(WebGISComponent live, WebGISComponent incoming, ComponentType type, BackupRestoreMode backupRestoreMode) throws JSONException, Exception
  {
    if ((live == null) || (incoming == null)) {
      return null;
    }
    
    JSONObject liveCompJSON = live.toJSON();
    JSONObject curCompJSON = incoming.toJSON();
    
    String liveName = liveCompJSON.optString(decodeString(21782, -21304));
    String curName = curCompJSON.optString(decodeString(21763, -19653));
    if (!StringUtils.equalsIgnoreCase(curName, liveName)) {
      String publicURL = liveCompJSON.optString(decodeString(21797, 24331));
      if (!StringUtils.isEmpty(publicURL)) {
        String hostName = StringUtils.substringBefore(publicURL, decodeString(21815, -30010));
        if (!StringUtils.isEmpty(liveName)) {
          System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21763, -19653), hostName, decodeString(21783, -14235) }));
          log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21763, -19653), hostName, decodeString(21802, -18417) }));
          System.out.println(" " + liveName);
          log.info(liveName);
          System.out.println();
        }

        if (!StringUtils.isEmpty(curName)) {
          System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21763, -19653), hostName, decodeString(21816, 32436) }));
          log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21763, -19653), hostName, decodeString(21791, 9906) }));
          System.out.println(" " + curName);
          log.info(curName);
          System.out.println();
        }
      }
      
      log.error(Messages.SERVER_VALIDATION_FAIL.getMessage(new Object[] { decodeString(21763, -19653) }));
      throw new WebGISException(Messages.SERVER_VALIDATION_FAIL.getMessage(new Object[] { decodeString(21763, -19653) }));
    }

    long liveBaseBackupTimeStamp = liveCompJSON.getLong(decodeString(21818, 32017));
    long currentBaseBackupTimeStamp = curCompJSON.getLong(decodeString(21792, 29604));
    BackupRestoreMode liveMode = null;
    BackupRestoreMode currentMode = null;
    String backupRestoreModeStr = liveCompJSON.optString(decodeString(21811, 22304));
    if (!StringUtils.isEmpty(backupRestoreModeStr)) {
      liveMode = BackupRestoreMode.valueOf(backupRestoreModeStr);
    }
    backupRestoreModeStr = curCompJSON.optString(decodeString(21820, 28869));
    if (!StringUtils.isEmpty(backupRestoreModeStr)) {
      currentMode = BackupRestoreMode.valueOf(backupRestoreModeStr);
    }
      
    if (type == ComponentType.SERVER) {
      boolean isNMP = false;
      if (((live instanceof Server)) &&
        (((Server) live).onlySupportFullBackup())) {
        isNMP = true;
      }
      String liveServerName = liveCompJSON.optString(decodeString(21813, -30809));
      String liveServerFunction = liveCompJSON.optString(decodeString(21800, 22655));
      if ((!isNMP) && (!Server.FULL_BACKUP_SERVER_FUNCTIONS.contains(liveServerFunction)))
      {
        validateBackupRestore(decodeString(21804, -18964) + liveServerName, liveMode, currentMode, liveBaseBackupTimeStamp, currentBaseBackupTimeStamp);
      }

      liveCompJSON.put(decodeString(21823, 17639), curCompJSON.optString(decodeString(21769, -16945)));
      return liveCompJSON;
    }
    if (type != ComponentType.DATASTORE) {
      return null;
    }
    if (live instanceof DataStore) {
      DataStore liveStore = (DataStore) live;
      Set<DataStore.StoreType> liveStoreTypes = liveStore.getStoreTypes();
      if ((backupRestoreMode == BackupRestoreMode.INCREMENTAL) &&
        (!DataStore.NO_ANCESTORES_STORE_TYPES.contains(liveStoreTypes.iterator().next()))) {
        JSONArray currentAncestorDirArray = curCompJSON.optJSONArray(decodeString(21794, -25876));
        if (currentMode == BackupRestoreMode.INCREMENTAL) {
          if ((currentAncestorDirArray == null) || (currentAncestorDirArray.length() == 0)) {
            String currentStoreName = curCompJSON.optString(decodeString(21808, -29595));
            throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(decodeString(21803, 6574), currentStoreName));
          }
          JSONArray liveAncestorDirArray = liveCompJSON.optJSONArray(decodeString(21765, -25592));
          if ((liveAncestorDirArray == null) || (liveAncestorDirArray.length() == 0)) {
            String liveStoreName = liveCompJSON.optString(decodeString(21776, -7262));
            throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(decodeString(21819, -1447), liveStoreName));
          }
          int length = Math.min(currentAncestorDirArray.length(), liveAncestorDirArray.length());
          for (int i = 0; i < length; i++) {
            if (!StringUtils.equalsIgnoreCase(currentAncestorDirArray.optString(i), liveAncestorDirArray.optString(i))) {
              throw new WebGISException(Messages.DATASTORE_BACKUP_NOT_MATCH.getMessage(new Object[] { decodeString(21805, -10771), backupRestoreMode.name(), currentAncestorDirArray.get(i), liveAncestorDirArray.get(i) }));
            }
          }
        }
      }
    }

    JSONArray currentStoreTypeArray = curCompJSON.optJSONArray(decodeString(21789, 12117));
    JSONArray liveStoreTypeArray = liveCompJSON.optJSONArray(decodeString(21793, 9150));
    Set<DataStore.StoreType> currentStoreTypeSet = DataStore.fromJSONStoreTypes(currentStoreTypeArray);
    Set<DataStore.StoreType> liveStoreTypeSet = DataStore.fromJSONStoreTypes(liveStoreTypeArray);

    Set<DataStore.StoreType> commonStoreTypeSet = new HashSet<>();
    commonStoreTypeSet.addAll(currentStoreTypeSet);
    commonStoreTypeSet.retainAll(liveStoreTypeSet);
    if (commonStoreTypeSet.size() > 0) {
      liveCompJSON.put(decodeString(21772, -16220), curCompJSON.optString(decodeString(21841, 26735)));
      liveCompJSON.put(decodeString(21785, -26993), curCompJSON.optString(decodeString(21790, -2022)));
      liveCompJSON.put(decodeString(21765, -25592), curCompJSON.optJSONArray(decodeString(21765, -25592)));
      return liveCompJSON;
    }
    return null;
  }
  
  public static JSONArray getValidatedComponents(Collection<WebGISComponent> live, Collection<WebGISComponent> incoming, ComponentType type, BackupRestoreMode backupRestoreMode) throws JSONException, Exception
  {
    JSONArray validatedComponentJSONArray = new JSONArray();

    Set<String> incomingMappingURLs = collectMappingUrls(incoming);

    Set<String> liveMappingURLs = collectMappingUrls(live);

    Set<String> invalidMappingURLSet = new HashSet<>(incomingMappingURLs);
    invalidMappingURLSet.removeAll(liveMappingURLs);

    if (invalidMappingURLSet.size() > 0) {
      reportInvalidComponents(invalidMappingURLSet, incoming);
      return null;
    }

    for (String mappingURL : incomingMappingURLs)
    {
      List<WebGISComponent> incomingSameMappingURLComps = filterByMappingUrl(incoming, mappingURL);

      List<WebGISComponent> liveSameMappingURLComps = filterByMappingUrl(live, mappingURL);

      if ((incomingSameMappingURLComps == null) || (incomingSameMappingURLComps.size() <= 0)) {
        continue;
      }
      if (type == ComponentType.SERVER) {
        incomingSameMappingURLComps.get(0).toJSON();
        liveSameMappingURLComps.get(0).toJSON();

        JSONObject validatedServer = getValidatedComponent(liveSameMappingURLComps.get(0), incomingSameMappingURLComps.get(0), type, backupRestoreMode);
        if (validatedServer != null) {
          validatedComponentJSONArray.put(validatedServer);
        }
      }
      else if (type == ComponentType.DATASTORE) {
        for (WebGISComponent incomingComponent : incomingSameMappingURLComps) {
          if ((incomingComponent == null) || !(incomingComponent instanceof DataStore)) {
            continue;
          }
          Set<DataStore.StoreType> incomingStoreTypes = ((DataStore) incomingComponent).getStoreTypes();
          boolean matched = false;
          if ((incomingStoreTypes == null) || (incomingStoreTypes.size() <= 0)) {
            continue;
          }
          for (WebGISComponent liveComponent : liveSameMappingURLComps) {
            if (liveComponent instanceof DataStore) {
              DataStore liveDatastore = (DataStore) liveComponent;
              Set<DataStore.StoreType> liveStoreTypes = liveDatastore.getStoreTypes();
              Set<DataStore.StoreType> matchedDatastoreTypesSet = new HashSet<>();
              matchedDatastoreTypesSet.addAll(incomingStoreTypes);
              matchedDatastoreTypesSet.retainAll(liveStoreTypes);
              if (matchedDatastoreTypesSet.size() > 0) {
                log.debug(decodeString(21777, -15267) + liveComponent.getPublicUrl() + decodeString(21762, -14301) + matchedDatastoreTypesSet);
                matched = true;
                validateDataStore(liveDatastore);
                JSONObject validatedDatastore = getValidatedComponent(liveComponent, incomingComponent, type, backupRestoreMode);
                if (validatedDatastore != null) {
                  validatedComponentJSONArray.put(validatedDatastore);
                }
                break;
              }
            }
          }
          if (!matched) {
            // no live data store shares a store type, so fall back to the first live one
            JSONObject data = getValidatedComponent(validateDataStore((DataStore) liveSameMappingURLComps.get(0)), incomingComponent, type, backupRestoreMode);
            if (data != null) {
              validatedComponentJSONArray.put(data);
            }
            else
            {
              DataStore.StoreType dataType = incomingStoreTypes.iterator().next();
              if (dataType != null) {
                log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { dataType.getTitle(), decodeString(21821, -14900) }));
                throw new WebGISException(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { dataType.getTitle(), decodeString(21821, -14900) }));
              }
            }
          }
        }
      }
    }

    return validatedComponentJSONArray;
  }

  
  public static DataStore validateDataStore(DataStore dataStore) throws Exception
  {
    if (dataStore == null)
      return null;
    Server server = dataStore.getServer();

    if (server == null) {
      return dataStore;
    }

    String liveToken = server.generateToken(server.getAdminUrl());
    if (StringUtils.isEmpty(liveToken)) {
      throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(server.getProductName()));
    }
    String primaryDataStoreURL = WebGISUtil.getPrimaryDataStoreAdminURL(server.getAdminUrl(), liveToken, server.getAdminUrl());

    if (StringUtils.isEmpty(primaryDataStoreURL)) {
      throw new WebGISException(Messages.NO_ALIVE_PRIAMRY_DATASTORE_URL.getMessage(new Object[] { dataStore.getPublicUrl() }));
    }
    dataStore = dataStore.updateAdminUrl(primaryDataStoreURL);

    return dataStore;
  }
  
  private static boolean allComponentsMatch(JSONArray jsonArray1, JSONArray jsonArray2)
    throws MalformedURLException
  {
    boolean hasAllMatches = true;

    for (int i = 0; i < jsonArray2.length(); i++) {

      JSONObject Obj = jsonArray2.optJSONObject(i);
      boolean found = false;
      if (Obj == null) {
        continue;
      }
      String name = Obj.optString(decodeString(21813, -30809));
      for (int j = 0; j < jsonArray1.length(); j++) {

        JSONObject currentObj = jsonArray1.optJSONObject(j);
        if ((currentObj != null) && (StringUtils.equalsIgnoreCase(name, currentObj.optString(decodeString(21813, -30809)))))
        {
          found = true;
          break;
        }
      }
      hasAllMatches = hasAllMatches && found;
      if (!hasAllMatches) {
        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21766, -12463), decodeString(21817, -32327), decodeString(21791, 9906) }));
        log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21784, 4983), decodeString(21773, 16925), decodeString(21791, 9906) }));
        if (!name.isEmpty()) {
          System.out.println(name);
          log.info(name);
        }
        System.out.println();
        System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { decodeString(21784, 4983), decodeString(21773, 16925) }));
        log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { decodeString(21784, 4983), name, decodeString(21773, 16925) }));
        System.out.println();
        return false;
      }
    }

    return hasAllMatches;
  }
  
  public static boolean validateURLPort(String urlStr, Integer httpPort, Integer httpsPort, String name)
    throws Exception
  {
    if (StringUtils.isEmpty(urlStr)) {
      throw new WebGISException(Messages.URL_EMPTY.getMessage(new Object[] { name }));
    }
    URL url = parseUrl(urlStr);
    if (url == null)
    {
      throw new WebGISException(Messages.INVALID_URL.getMessage(new Object[] { urlStr }));
    }
    
    if ((httpPort != null) && (url.getProtocol().equalsIgnoreCase(decodeString(21768, 28257))) &&
      (url.getPort() != httpPort.intValue()) && (url.getPort() != 80) && (url.getPort() != -1))
    {
      throw new MalformedURLException(Messages.INVALID_URL_PORT.getMessage(
        new Object[] { Integer.valueOf(url.getPort()), name + decodeString(21778, -22320) + urlStr }));
    }

    if ((httpsPort != null) && (url.getProtocol().equalsIgnoreCase(decodeString(21840, 16332))) &&
      (url.getPort() != httpsPort.intValue()) && (url.getPort() != 443) && (url.getPort() != -1))
    {
      throw new MalformedURLException(Messages.INVALID_URL_PORT.getMessage(
        new Object[] { Integer.valueOf(url.getPort()), name + decodeString(21810, 4690) + urlStr }));
    }

    return true;
  }
  
  public static boolean isHttps(String urlStr)
  {
    if (!StringUtils.isEmpty(urlStr)) {
      URL url = parseUrl(urlStr);
      if (url == null)
      {
        throw new WebGISException(Messages.INVALID_URL.getMessage(new Object[] { urlStr }));
      }
      return url.getProtocol().equalsIgnoreCase(decodeString(21795, 28722));
    }
    return false;
  }
  
  public static boolean isComponentReachable(WebGISComponent component, long maxWaitTime) throws Exception
  {
    Args.checkForNull(component);
    try {
      String childAdminURL = component.getAdminUrl();

      boolean isAlive = HttpUtil.isURLAvailable(childAdminURL, System.currentTimeMillis() + 5000L);
      if (!isAlive) {
        log.error(Messages.NOT_RUN.getMessage(new Object[] { component.getProductName(), childAdminURL }));
        return false;
      }

      String liveToken = component.generateToken(childAdminURL);
      // retry every 5 seconds until a token is returned or the wait time has passed
      while (StringUtils.isEmpty(liveToken)) {
        if (System.currentTimeMillis() > maxWaitTime) {
          log.error(Messages.COMPONENT_TOKEN_EMPTY.getMessage(new Object[] { component.getComponentType().getName() }));
          throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(new Object[] { component.getComponentType().getName() }));
        }
        try {
          Thread.sleep(5000L);
          liveToken = component.generateToken(childAdminURL);
        } catch (InterruptedException e) {
          // an interrupted wait is retried
        }
      }
      return true;
    }
    catch (WebGISException w) {
      throw w;
    } catch (Exception e) {
      log.debug(e.getLocalizedMessage(), e);
      throw new WebGISException(e.getLocalizedMessage(), e);
    }
  }

  public static String getHostName(String adminURL) throws MalformedURLException
  {
    String serverName = null;

    if (!StringUtils.isEmpty(adminURL)) {
      URL url = new URL(adminURL);
      if (url != null) {
        serverName = url.getHost();
      }
    }
    return serverName;
  }
  
  public static boolean isSameUrl(String u1, String u2) throws Exception
  {
    if ((StringUtil.isEmpty(u1)) || (StringUtil.isEmpty(u2))) return false;
    try {
      URI controlURL = new URI(u1);
      URI currentURL = new URI(u2);
      if ((controlURL == null) || (currentURL == null)) return false;
      if (controlURL.equals(currentURL)) return true;
      if (controlURL.getHost().equalsIgnoreCase(currentURL.getHost())) return true;
      return false;
    } catch (Exception e) {
      return false;
    }
  }
  
  public static JSONObject validateStorageson(JSONObject storageJSON) throws Exception
  {
    String checker = storageJSON.optString(decodeString(21775, -7363));
    if ((checker == null) || (checker.length() == 0)) {
      throw new WebGISException(decodeString(21796, 15257)); }
    if ((checker == null) || (checker.length() == 0)) {
      throw new WebGISException(decodeString(21801, 17934)); }
    ProviderType provider = ProviderType.fromValue(checker);

    if (provider == ProviderType.FileSystem)
    {
      storageJSON.getString(decodeString(21786, -29528));
    }
    else if (provider == ProviderType.AmazonS3)
    {
      // no further check for this provider
    }

    return storageJSON;
  }

  private static URL parseUrl(String sURL)
  {
    try
    {
      URL url = new URL(sURL);
      try {
        url.toURI();
        return url;
      } catch (URISyntaxException e) {
        log.debug(e.getLocalizedMessage());
        return null;
      }
    } catch (MalformedURLException e) {
      log.debug(e.getLocalizedMessage());
    }
    return null;
  }

  private static Map<String, JSONObject> indexByKey(JSONArray components, String key)
  {
    Map<String, JSONObject> indexedComponents = new HashMap<>();
    if ((components == null) || (components.length() <= 0)) {
      return indexedComponents;
    }
    for (int i = 0; i < components.length(); i++) {
      JSONObject component = components.optJSONObject(i);
      if (component != null) {
        String theKey = component.optString(key);
        if (!StringUtils.isEmpty(theKey))
        {
          indexedComponents.put(theKey, component);
        }
      }
    }

    return indexedComponents;
  }
  
  private static Set<String> collectMappingUrls(Collection<WebGISComponent> components)
  {
    Set<String> mappingUrls = new HashSet<>();
    if ((components == null) || (components.size() <= 0)) {
      return mappingUrls;
    }

    for (WebGISComponent component : components) {
      String mappingURL = component.getMappingUrl();
      if (!StringUtils.isEmpty(mappingURL)) {
        mappingUrls.add(mappingURL);
      }
    }
    return mappingUrls;
  }
  
  private static List<WebGISComponent> filterByMappingUrl(Collection<WebGISComponent> components, String mappingUrl)
  {
    List<WebGISComponent> sameMappingURLComponents = new ArrayList<>();
    if ((components == null) || (components.size() <= 0) || (StringUtils.isEmpty(mappingUrl))) {
      return sameMappingURLComponents;
    }

    for (WebGISComponent component : components) {
      if (StringUtils.equalsIgnoreCase(component.getMappingUrl(), mappingUrl)) {
        sameMappingURLComponents.add(component);
      }
    }
    return sameMappingURLComponents;
  }
  
  private static void reportInvalidComponents(Set<String> invalidMappingUrls, Collection<WebGISComponent> components) throws JSONException, Exception
  {
    if ((invalidMappingUrls == null) || (invalidMappingUrls.size() <= 0)) {
      return;
    }

    for (String key : invalidMappingUrls) {
      List<WebGISComponent> mismatchedComponents = filterByMappingUrl(components, key);
      if ((mismatchedComponents == null) || (mismatchedComponents.size() <= 0)) {
        continue;
      }

      for (WebGISComponent mismatchedComponent : mismatchedComponents) {
        String apiendpointURL = mismatchedComponent.getAdminUrl();
        if ((mismatchedComponent instanceof Server)) {
          System.out.println(Messages.SERVER_VALIDATION_FAIL.getMessage(new Object[] { decodeString(21760, 17487) }));
          log.error(Messages.SERVER_VALIDATION_FAIL.getMessage(new Object[] { decodeString(21780, -11526) }));
          System.out.println();
          if (!key.isEmpty())
          {
            key = StringUtils.substringBefore(key, decodeString(21798, -24503));
            System.out.println(key);
            log.info(key);
            System.out.println();
          }
          if (!apiendpointURL.isEmpty()) {
            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21774, -31824), decodeString(21788, -4607), decodeString(21791, 9906) }));
            log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21770, -5151), decodeString(21779, -14270), decodeString(21791, 9906) }));
            System.out.println(apiendpointURL);
            log.info(apiendpointURL);
            System.out.println();
          }
        } else if ((mismatchedComponent instanceof DataStore)) {
          JSONObject currentCompJson = mismatchedComponent.toJSON();

          JSONArray currentPrimaryTypeArray = currentCompJson.optJSONArray(decodeString(21793, 9150));
          System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { decodeString(21821, -14900), decodeString(21807, -11307) }));
          log.error(Messages.VALIDATE_PARAM_FAIL.getMessage(new Object[] { decodeString(21821, -14900), decodeString(21799, 13375) }));
          System.out.println();
          System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21784, 4983), decodeString(21821, -14900), decodeString(21791, 9906) }));
          log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21784, 4983), decodeString(21821, -14900), decodeString(21791, 9906) }));
          if (!key.isEmpty()) {
            System.out.println(key);
            log.info(key);
          }

          System.out.println();
          if (!apiendpointURL.isEmpty()) {
            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21770, -5151), decodeString(21821, -14900), decodeString(21791, 9906) }));
            log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21770, -5151), decodeString(21821, -14900), decodeString(21791, 9906) }));
            if (!apiendpointURL.isEmpty())
            {
              System.out.println(apiendpointURL);
              log.info(apiendpointURL);
            }
            System.out.println();
          }

          System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21793, 9150), decodeString(21821, -14900), decodeString(21791, 9906) }));
          log.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(new Object[] { decodeString(21793, 9150), decodeString(21821, -14900), decodeString(21791, 9906) }));
          if ((currentPrimaryTypeArray != null) &&
            (currentPrimaryTypeArray.length() > 0))
          {
            System.out.println(currentPrimaryTypeArray.toString());
            log.info(currentPrimaryTypeArray.toString());
          }
          System.out.println();
        }
      }
    }
  }

  // Mask applied to each character of the packed string table, by position
  private static int tableMask(int index) {
    switch (index % 7) {
      case 0: return 29;
      case 1: return 44;
      case 2: return 67;
      case 3: return 91;
      case 4: return 58;
      case 5: return 52;
      default: return 34;
    }
  }

  private static String decodeString(int id, int seed) {
    int index = (id ^ 0x5510) & 0xFFFF;
    if (decodedStrings[index] == null) {
      char[] cs = encodedStrings[index].toCharArray();
      int shift = substitute(cs[0] & 0xFF);
      int evenKey = (seed & 0xFF) - shift;
      if (evenKey < 0)
        evenKey += 256;
      int oddKey = ((seed & 0xFFFF) >>> 8) - shift;
      if (oddKey < 0)
        oddKey += 256;
      for (int i = 0; i < cs.length; ++i) {
        if ((i % 2) == 0) {
          cs[i] = (char) (cs[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ cs[i]) & 0xFF;
        } else {
          cs[i] = (char) (cs[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ cs[i]) & 0xFF;
        }
      }
      decodedStrings[index] = new String(cs).intern();
    }

    return decodedStrings[index];
  }

  // Byte substitution used to derive the string keys from the first encoded character
  private static int substitute(int value) {
    switch (value) {
      case 0: return 5;
      case 1: return 239;
      case 2: return 180;
      case 3: return 105;
      case 4: return 148;
      case 5: return 237;
      case 6: return 106;
      case 7: return 162;
      case 8: return 18;
      case 9: return 58;
      case 10: return 151;
      case 11: return 33;
      case 12: return 246;
      case 13: return 77;
      case 14: return 3;
      case 15: return 216;
      case 16: return 16;
      case 17: return 54;
      case 18: return 47;
      case 19: return 73;
      case 20: return 217;
      case 21: return 154;
      case 22: return 35;
      case 23: return 234;
      case 24: return 143;
      case 25: return 28;
      case 26: return 99;
      case 27: return 89;
      case 28: return 224;
      case 29: return 252;
      case 30: return 29;
      case 31: return 92;
      case 32: return 84;
      case 33: return 2;
      case 34: return 80;
      case 35: return 174;
      case 36: return 229;
      case 37: return 152;
      case 38: return 50;
      case 39: return 78;
      case 40: return 233;
      case 41: return 207;
      case 42: return 204;
      case 43: return 7;
      case 44: return 245;
      case 45: return 138;
      case 46: return 104;
      case 47: return 14;
      case 48: return 9;
      case 49: return 188;
      case 50: return 30;
      case 51: return 21;
      case 52: return 170;
      case 53: return 117;
      case 54: return 32;
      case 55: return 181;
      case 56: return 115;
      case 57: return 0;
      case 58: return 135;
      case 59: return 137;
      case 60: return 150;
      case 61: return 20;
      case 62: return 52;
      case 63: return 93;
      case 64: return 212;
      case 65: return 76;
      case 66: return 254;
      case 67: return 214;
      case 68: return 231;
      case 69: return 71;
      case 70: return 74;
      case 71: return 156;
      case 72: return 219;
      case 73: return 49;
      case 74: return 161;
      case 75: return 202;
      case 76: return 186;
      case 77: return 24;
      case 78: return 160;
      case 79: return 63;
      case 80: return 90;
      case 81: return 172;
      case 82: return 211;
      case 83: return 206;
      case 84: return 179;
      case 85: return 238;
      case 86: return 48;
      case 87: return 39;
      case 88: return 128;
      case 89: return 183;
      case 90: return 165;
      case 91: return 248;
      case 92: return 61;
      case 93: return 41;
      case 94: return 126;
      case 95: return 10;
      case 96: return 182;
      case 97: return 56;
      case 98: return 209;
      case 99: return 249;
      case 100: return 223;
      case 101: return 1;
      case 102: return 146;
      case 103: return 167;
      case 104: return 86;
      case 105: return 34;
      case 106: return 31;
      case 107: return 134;
      case 108: return 240;
      case 109: return 149;
      case 110: return 123;
      case 111: return 43;
      case 112: return 131;
      case 113: return 11;
      case 114: return 12;
      case 115: return 187;
      case 116: return 140;
      case 117: return 13;
      case 118: return 68;
      case 119: return 191;
      case 120: return 144;
      case 121: return 44;
      case 122: return 166;
      case 123: return 8;
      case 124: return 119;
      case 125: return 197;
      case 126: return 64;
      case 127: return 173;
      case 128: return 198;
      case 129: return 208;
      case 130: return 205;
      case 131: return 215;
      case 132: return 94;
      case 133: return 129;
      case 134: return 195;
      case 135: return 110;
      case 136: return 247;
      case 137: return 163;
      case 138: return 171;
      case 139: return 130;
      case 140: return 45;
      case 141: return 193;
      case 142: return 36;
      case 143: return 38;
      case 144: return 221;
      case 145: return 85;
      case 146: return 153;
      case 147: return 108;
      case 148: return 235;
      case 149: return 4;
      case 150: return 175;
      case 151: return 136;
      case 152: return 15;
      case 153: return 169;
      case 154: return 83;
      case 155: return 142;
      case 156: return 222;
      case 157: return 253;
      case 158: return 101;
      case 159: return 255;
      case 160: return 55;
      case 161: return 17;
      case 162: return 112;
      case 163: return 251;
      case 164: return 210;
      case 165: return 139;
      case 166: return 243;
      case 167: return 241;
      case 168: return 201;
      case 169: return 95;
      case 170: return 236;
      case 171: return 88;
      case 172: return 155;
      case 173: return 213;
      case 174: return 116;
      case 175: return 26;
      case 176: return 91;
      case 177: return 103;
      case 178: return 42;
      case 179: return 97;
      case 180: return 158;
      case 181: return 168;
      case 182: return 109;
      case 183: return 220;
      case 184: return 225;
      case 185: return 244;
      case 186: return 70;
      case 187: return 40;
      case 188: return 178;
      case 189: return 176;
      case 190: return 242;
      case 191: return 199;
      case 192: return 120;
      case 193: return 147;
      case 194: return 196;
      case 195: return 25;
      case 196: return 194;
      case 197: return 132;
      case 198: return 69;
      case 199: return 118;
      case 200: return 125;
      case 201: return 102;
      case 202: return 82;
      case 203: return 192;
      case 204: return 19;
      case 205: return 185;
      case 206: return 164;
      case 207: return 62;
      case 208: return 227;
      case 209: return 127;
      case 210: return 189;
      case 211: return 226;
      case 212: return 6;
      case 213: return 65;
      case 214: return 124;
      case 215: return 113;
      case 216: return 51;
      case 217: return 96;
      case 218: return 157;
      case 219: return 87;
      case 220: return 200;
      case 221: return 107;
      case 222: return 79;
      case 223: return 145;
      case 224: return 141;
      case 225: return 37;
      case 226: return 230;
      case 227: return 232;
      case 228: return 228;
      case 229: return 100;
      case 230: return 111;
      case 231: return 114;
      case 232: return 57;
      case 233: return 46;
      case 234: return 67;
      case 235: return 159;
      case 236: return 23;
      case 237: return 27;
      case 238: return 72;
      case 239: return 81;
      case 240: return 59;
      case 241: return 184;
      case 242: return 66;
      case 243: return 98;
      case 244: return 203;
      case 245: return 177;
      case 246: return 250;
      case 247: return 22;
      case 248: return 190;
      case 249: return 133;
      case 250: return 218;
      case 251: return 122;
      case 252: return 75;
      case 253: return 53;
      case 254: return 60;
      default: return 121;
    }
  }
}
