/*
 * Provides static checks that compare a live deployment's portal, server and data store
 * descriptions against incoming ones, along with file, directory, URL and storage-JSON checks.
 * Failures are raised as WebGISException, often after the details are printed to standard output
 * and the logger. Some comparison methods return null to signal a printed mismatch, or return a
 * JSONArray of live JSON objects updated with incoming fields. getValidatedComponents groups
 * components by mapping URL and passes each pair to getValidatedComponent, which runs mode and
 * timestamp rules through validateBackupRestore. JSON keys and message arguments come from
 * decodeString, which reads a table that the static initializer builds once and caches each
 * decoded entry.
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtil
{
  /**
   * Shared logger. It is assigned at the end of the static initializer, after the string table is
   * built.
   */
  private static final Logger logger;
  /**
   * Encoded string table filled once by the static initializer. decodeString reads slot h from it
   * and never writes to it.
   */
  private static final String[] decodedStrings;
  /**
   * Lazily filled cache that runs parallel to decodedStrings. A null slot means it has not been
   * decoded yet; once decoded, the interned result is reused by every later call with the same h.
   */
  private static final String[] decodedCache;
  
  /**
   * Blocks instantiation; every member is static.
   */
  private ValidationUtil(){}

  
  /**
   * Validate a local directory: it must not be empty, must exist, must be a directory
   * and must be writable.
   * 
   * @param dir the directory path
   * @throws Exception  if any of the checks fail
   */
  public static void validateDirectory(String dir) throws Exception
  {
    // The checks run in this order so that each message names the first failing condition. A null
    // dir throws NullPointerException here, not a WebGISException.
    if (dir.isEmpty())
      throw new WebGISException(Messages.FOLDER_EMPTY.getMessage());
      
    // Existence is tested before isDirectory, so a missing path reports FOLDER_NOT_EXISTS rather
    // than NOT_FOLDER.
    if (!new File(dir).exists())
      throw new WebGISException(Messages.FOLDER_NOT_EXISTS.getMessage(dir));
    if (!new File(dir).isDirectory())
      throw new WebGISException(Messages.NOT_FOLDER.getMessage(dir));
    
    // Write access is checked through FileUtil.canWrite on the path string, and only after the
    // path is known to be an existing directory.
    if (!FileUtil.canWrite(dir))
      throw new WebGISException(Messages.FOLDER_HAS_NO_WRITE_ACCESS.getMessage(dir));
  }
  
  /**
   * Validate the path of an existing file
   * 
   * @param filePath A file path which could not be empty and should point to an existing file.
   */
  public static void validateFile(String filePath) throws Exception
  {
    // Delegates with a null message, which selects the plain FILE_NOT_EXISTS text.
    validateFile(filePath, null);
  }
  
  /**
   * Validate the path of an existing file
   * 
   * @param filePath A file path which could not be empty and should point to an existing file.
   * @param message An additional message to add to filePath in the error message
   */
  public static void validateFile(String filePath, String message) throws Exception
  {
    // A null filePath throws NullPointerException here, while an empty one gets FILE_EMPTY.
    if (filePath.isEmpty()) 
    {
      throw new WebGISException(Messages.FILE_EMPTY.getMessage());
    }
    
    if (!new File(filePath).exists())
    {
      // The optional message only changes the not-found text: when present, FILE_NOT_EXISTS_MSG
      // carries both the message and the path.
      if (StringUtil.isEmpty(message))
      {
        throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(filePath));
      }
      else 
      {
        throw new WebGISException(Messages.FILE_NOT_EXISTS_MSG.getMessage(message, filePath));        
      }
    }
    // An existing directory fails here with NOT_FILE, because exists alone also accepts
    // directories.
    if (!new File(filePath).isFile())
      throw new WebGISException(Messages.NOT_FILE.getMessage(filePath));
  }
  
  /**
   * Requires a non-empty array under the portal JSON name whose first element is a JSON object,
   * and throws WebGISException otherwise. Later elements are not inspected and nothing is
   * returned.
   */
  public static void validateWebGISInfo(JSONObject webgis) throws MalformedURLException 
  {
    JSONArray portals = webgis.optJSONArray(ComponentType.PORTAL.getJSONName());
    
    if (portals == null || portals.length() == 0)
    {
      logger.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
      throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
    }
    
    // optJSONObject yields null when the first element is not an object, for example a plain
    // string stored in the array.
    JSONObject portalTrial =portals.optJSONObject(0);
    if (portalTrial == null)
    {
      logger.error(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getJSONName()));
      throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(ComponentType.PORTAL.getName()));
    }
  }
  
  /**
   * Compares the first incoming portal object with the first live one; only index 0 of each array
   * is read. Returns an empty array when there is nothing to compare, and null after a printed
   * mismatch or when the live side is missing but CURL is set. Otherwise returns a one-element
   * array holding the live object itself, updated in place.
   */
  public static JSONArray getValidatedPortals(JSONArray live, JSONArray incoming) throws MalformedURLException
  {
    JSONArray current = new JSONArray();
    
    JSONObject portal = incoming.optJSONObject(0);
    JSONObject oldJSONWebGISInfo = live.optJSONObject(0);
    // An incoming object with no keys skips every check and falls through to the empty result at
    // the end.
    if (portal != null && portal.length() > 0)
    {
      String CURL = portal.optString(decodeString(-9017, -6371));
      String incomingURL = portal.optString(decodeString(-9012, -25433));
      String CAdminURL = portal.optString(decodeString(-8994, 19180));
      String adminURL = portal.optString(decodeString(-8982, -25472));
      
      // With no live portal the missing current info is reported, and whether the incoming object
      // carries a CURL value then decides between null and an empty array.
      if (oldJSONWebGISInfo == null || oldJSONWebGISInfo.length() == 0)
      {
        // Each report here and below goes both to standard output and to the logger, so console
        // users see the same text as the log.
        System.out.println(Messages.FAIL_GET_INFO.getMessage(decodeString(-8995, -14690), WebGISConfigType.CURRENT.getName()));
        logger.error(Messages.FAIL_GET_INFO.getMessage(decodeString(-8992, 26048), WebGISConfigType.CURRENT.getName()));
        
        if (!StringUtils.isEmpty(CURL))
        {
          System.out.println(decodeString(-8969, -29422) + CURL);
          logger.error(decodeString(-8990, 32014) + CURL);
          return null;
        }
        
        return current;
      }
      String JCURL = oldJSONWebGISInfo.optString(decodeString(-8971, -6218));
      String AJCURL = oldJSONWebGISInfo.optString(decodeString(-8989, -1252));
      // The incoming URL passes when it is empty or equals JCURL, ignoring case. Otherwise both
      // values are printed and logged and null is returned; the live value is printed only when it
      // is non-empty.
      if(StringUtils.isEmpty(incomingURL) || StringUtils.equalsIgnoreCase(incomingURL, JCURL)){ }
      else
      {
        System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(-8971, -6218), decodeString(-8992, 26048)));
        logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(-8971, -6218), decodeString(-8992, 26048)));
        System.out.println();
        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8971, -6218), decodeString(-8992, 26048), decodeString(-8975, 4360)));
        logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8971, -6218), decodeString(-8992, 26048), decodeString(-8975, 4360)));
        System.out.println(incomingURL);
        logger.info(incomingURL);
        
        System.out.println();
        System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8971, -6218), decodeString(-8992, 26048), WebGISConfigType.CURRENT.getName()));
        logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8971, -6218), decodeString(-8992, 26048), WebGISConfigType.CURRENT.getName()));

        if (!JCURL.isEmpty())
        {
          System.out.println(JCURL);
          logger.info(JCURL);
        }
        System.out.println();
        return null;
      }
      
      // The admin URL comparison runs only when both CAdminURL and incomingURL are empty. An empty
      // adminURL passes the comparison below but then throws at the check that follows it.
      if (StringUtils.isEmpty(CAdminURL) && StringUtils.isEmpty(incomingURL))
      {
        if(StringUtils.isEmpty(adminURL) || StringUtils.equalsIgnoreCase(adminURL, AJCURL)){ }
        else
        {
          System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8989, -1252), decodeString(-8992, 26048), decodeString(-8975, 4360)));
          logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8989, -1252), decodeString(-8992, 26048), decodeString(-8975, 4360)));
          
          System.out.println(adminURL);
          logger.info(adminURL);
          System.out.println();
          System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8989, -1252), decodeString(-8992, 26048), WebGISConfigType.CURRENT.getName()));
          logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8989, -1252), decodeString(-8992, 26048), WebGISConfigType.CURRENT.getName()));
          
          if (!AJCURL.isEmpty())
          {
            System.out.println(AJCURL);
            logger.info(AJCURL);
          }
          
          System.out.println();
          System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(-8989, -1252), decodeString(-8992, 26048)));
          logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(-8989, -1252), decodeString(-8992, 26048)));
          System.out.println();
          return null;
        }
        
        // Reached only when adminURL is empty or matches AJCURL, so this branch throws exactly for
        // the empty case.
        if (StringUtils.isEmpty(adminURL))
        {
          logger.error(Messages.FAIL_GET_INFO.getMessage(decodeString(-8992, 26048), WebGISConfigType.INCOMING.getName()));
          throw new WebGISException(Messages.FAIL_GET_INFO.getMessage(decodeString(-8992, 26048), WebGISConfigType.INCOMING.getName()));
        }
      }

      //
      // get backup/restore information 
      //
      long  CBPT = oldJSONWebGISInfo.getLong(decodeString(-9009, 21360));
      // getLong throws JSONException when either object lacks its timestamp entry, so both sides
      // must carry one before the mode checks run.
      long  IBPT = portal.getLong(decodeString(-8967, -6800));
      BackupRestoreMode CMode = null;
      BackupRestoreMode IMode = null;
      // A mode name must match a BackupRestoreMode constant exactly, or valueOf throws
      // IllegalArgumentException. An empty or missing name leaves the mode null, which
      // validateBackupRestore treats as no mode.
      String CModeName = oldJSONWebGISInfo.optString(decodeString(-9015, 3338));
      if (!StringUtils.isEmpty(CModeName)) {
        CMode = BackupRestoreMode.valueOf(CModeName);
      }
      String IModeName = portal.optString(decodeString(-9019, -28744));
      if (!StringUtils.isEmpty(IModeName)) {
        IMode = BackupRestoreMode.valueOf(IModeName);
      }
      // When this incoming flag is true, the current mode is forced to FULL and written into the
      // live object. validateBackupRestore then rejects any non-null incoming mode other than FULL
      // and skips the incremental timestamp rules.
      if (portal.optBoolean(decodeString(-8962, 21813))) {
        CMode = BackupRestoreMode.FULL;
        oldJSONWebGISInfo.put(decodeString(-9019, -28744), CMode.name());
      }
      
      // The product name used in messages is a decoded prefix followed by CURL.
      validateBackupRestore(decodeString(-9022, 6173) + CURL,
        CMode, IMode, CBPT, IBPT);

      
      //
      // return the current component
      //
      oldJSONWebGISInfo.put(decodeString(-9007, -18184), portal.optString(decodeString(-9014, 19044)));
      // One field has just been copied from the incoming object into the live one. Because
      // optJSONObject returns the stored element, the caller's live array sees both puts.
      current.put(oldJSONWebGISInfo);
      return current;
    }
    return current;
  }
  
  /**
   * Enforces two groups of rules and logs and throws WebGISException on the first failure. If an
   * incoming mode is given, a current mode must exist and equal it. Then, only for an INCREMENTAL
   * current mode, a current base timestamp of 0 is rejected, and a positive incoming timestamp
   * must equal the current one.
   */
  public static void validateBackupRestore(String productName, BackupRestoreMode currentMode,
    BackupRestoreMode incomingMode, long currentBaseBackupTimeStamp, long incomingBaseBackupTimeStamp) {

    if (incomingMode != null) {
      if (currentMode == null) {
        logger.error(Messages.NO_BACKUP_RESTORE_MODE.getMessage(productName));
        throw new WebGISException(Messages.NO_BACKUP_RESTORE_MODE.getMessage(productName));
      }
      else if (currentMode != incomingMode) {
        logger.error(Messages.INVALID_BACKUP_FILE.getMessage(incomingMode.name(),
          currentMode.name(), productName));
        throw new WebGISException(Messages.INVALID_BACKUP_FILE.getMessage(incomingMode.name(),
          currentMode.name(), productName));
      }
    }

    // A null current mode, or any mode other than INCREMENTAL, ends validation, so timestamps are
    // ignored for full modes.
    if (currentMode == null || currentMode != BackupRestoreMode.INCREMENTAL) {
      return;
    }

    // With a current timestamp of 0, the message depends on the incoming one: (0, 0) asks for a
    // full backup, while (0, 5) asks for a full restore.
    if (currentBaseBackupTimeStamp == 0) {
      if (incomingBaseBackupTimeStamp == 0) {
        logger.error(Messages.FULL_BACKUP_REQUIRED.getMessage(productName));
        throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(productName));
      }
      logger.error(Messages.FULL_RESTORE_REQUIRED.getMessage(productName));
      throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(productName));
    }
    
    // An incoming timestamp of 0 or below is accepted against any positive current one. For
    // example, current 100 passes with incoming 0 or 100, but incoming 200 throws
    // INVALID_BASE_TIMESTAMP with both values formatted by DateTimeUtil.
    if (incomingBaseBackupTimeStamp > 0 && incomingBaseBackupTimeStamp != currentBaseBackupTimeStamp) {
      logger.error(Messages.INVALID_BASE_TIMESTAMP.getMessage(productName,
        DateTimeUtil.getFormattedZonedDateTime(incomingBaseBackupTimeStamp),
        DateTimeUtil.getFormattedZonedDateTime(currentBaseBackupTimeStamp)));
      throw new WebGISException(Messages.INVALID_BASE_TIMESTAMP.getMessage(productName,
        DateTimeUtil.getFormattedZonedDateTime(incomingBaseBackupTimeStamp),
        DateTimeUtil.getFormattedZonedDateTime(currentBaseBackupTimeStamp)));
    }
  }
  
  /**
   * Single-side variant of the timestamp rule: only an INCREMENTAL mode with a base timestamp of 0
   * is rejected, and the request type picks the message. EXPORT asks for a full backup, IMPORT
   * asks for a full restore, and any other request type returns without error.
   */
  public static void validateComponentBackupRestoreModeAndTimeStamp(WebGISRequestType requestType, String productName,
    BackupRestoreMode mode, long baseBackupTimeStamp)
  {
    if (mode == null || mode != BackupRestoreMode.INCREMENTAL)
      return;
    
    if (baseBackupTimeStamp != 0)
      return;
    
    if (requestType == WebGISRequestType.EXPORT)
    {
      logger.error(Messages.FULL_BACKUP_REQUIRED.getMessage(productName));
      throw new WebGISException(Messages.FULL_BACKUP_REQUIRED.getMessage(productName));
    }
    
    if (requestType == WebGISRequestType.IMPORT)
    {
      logger.error(Messages.FULL_RESTORE_REQUIRED.getMessage(productName));
      throw new WebGISException(Messages.FULL_RESTORE_REQUIRED.getMessage(productName));
    }
  }

  /**
   * Returns the live component's JSON, updated with incoming fields, when the pair is compatible.
   * Returns null when either argument is null, when type is neither SERVER nor DATASTORE, or when
   * two data stores share no store type. A URL mismatch, a mode or timestamp conflict, or an
   * ancestor mismatch throws WebGISException; backupRestoreMode is consulted only for data stores.
   */
  public static JSONObject getValidatedComponent(WebGISComponent live, WebGISComponent incoming,
    ComponentType type, BackupRestoreMode backupRestoreMode) throws JSONException, Exception 
  {
    if (live == null || incoming == null)
    {
      return null;
    }

    // Both sides are compared as JSON built by toJSON, and the object returned is the live side's
    // JSON rather than the component itself.
    JSONObject cjson = live.toJSON();
    JSONObject ijson = incoming.toJSON();
     
    // optString returns an empty string for a missing key, so two components that both lack this
    // URL compare as equal.
    String cpublicURL = cjson.optString(decodeString(-8974, -28321));
    String ipublicURL = ijson.optString(decodeString(-8999, -9284));

    //
    // the public urls must match
    //
    if ((!StringUtils.equalsIgnoreCase(ipublicURL, cpublicURL)))
    {
      // Details are printed only when the live JSON carries this value, and the product name is
      // the part before a decoded separator. The exception at the end of this block is thrown
      // either way.
      String implementationURL = cjson.optString(decodeString(-8998, 11573));
      if (!StringUtils.isEmpty(implementationURL))
      {
        String productName = StringUtils.substringBefore(implementationURL, decodeString(-9018, 10256));
        
        if (!StringUtils.isEmpty(cpublicURL))
        {
          // The console and the log receive different decoded labels for the live value, while the
          // incoming value below uses the same label for both.
          System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8999, -9284), productName, decodeString(-8991, 10886)));
          logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8999, -9284), productName, decodeString(-8963, 20152)));
          System.out.println(" " + cpublicURL);
          logger.info(cpublicURL);
          System.out.println();
        }
        if (!StringUtils.isEmpty(ipublicURL))
        {
          System.out.print(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8999, -9284), productName, decodeString(-8975, 4360)));
          logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8999, -9284), productName, decodeString(-8975, 4360)));
          System.out.println(" " + ipublicURL);
          logger.info(ipublicURL);
          System.out.println();
        }
      }
      logger.error(Messages.SERVER_VALIDATION_FAIL.getMessage(decodeString(-8999, -9284)));
      throw new WebGISException(Messages.SERVER_VALIDATION_FAIL.getMessage(decodeString(-8999, -9284)));
    }

    //
    // get backup/restore information 
    //
    long cBackupRestoreTimeStamp = cjson.getLong(decodeString(-8967, -6800));
    // Both JSON objects must carry this timestamp entry, because getLong throws JSONException when
    // it is missing, and this happens before any type-specific check.
    long iBackupRestoreTimeStamp = ijson.getLong(decodeString(-8967, -6800));
    BackupRestoreMode cMode = null;
    BackupRestoreMode iMode = null;
    // As with portals, an unknown mode name makes valueOf throw IllegalArgumentException, while an
    // empty one leaves the mode null.
    String cModeName = cjson.optString(decodeString(-9019, -28744));
    if (!StringUtils.isEmpty(cModeName)) {
      cMode = BackupRestoreMode.valueOf(cModeName);
    }
    String iModeName = ijson.optString(decodeString(-9019, -28744));
    if (!StringUtils.isEmpty(iModeName))
    {
      iMode = BackupRestoreMode.valueOf(iModeName);
    }    
    
    // A server skips the mode and timestamp rules when the live Server reports full-backup-only
    // support or its version string is in Server.FULL_BACKUP_SERVER_FUNCTIONS. Either way, one
    // incoming field is copied into the live JSON, which is then returned.
    if (type == ComponentType.SERVER)
    {
      boolean isFullBackupOnlySvr = false;
      if ((live instanceof Server))
      {
        isFullBackupOnlySvr = ((Server) live).onlySupportFullBackup();
      }
      String productName = cjson.optString(decodeString(-8998, 11573));
      String cversion = cjson.optString(decodeString(-9001, 22699));
      
      if (!isFullBackupOnlySvr && !Server.FULL_BACKUP_SERVER_FUNCTIONS.contains(cversion)) {
        validateBackupRestore(decodeString(-9002, 2296) + productName,
          cMode, iMode, cBackupRestoreTimeStamp, iBackupRestoreTimeStamp);
      }
      
      cjson.put(decodeString(-9014, 19044), ijson.optString(decodeString(-9014, 19044)));
      return cjson;
    }

    // Any component type other than SERVER and DATASTORE yields null here.
    if (type != ComponentType.DATASTORE)
      return null;

    // Ancestor checks run only when the live component is a DataStore, the requested mode is
    // INCREMENTAL, its first store type is not in DataStore.NO_ANCESTORES_STORE_TYPES, and the
    // incoming mode is also INCREMENTAL. The live store-type set must be non-empty here, because
    // iterator().next() throws NoSuchElementException on an empty set.
    if (live instanceof DataStore)
    {
      DataStore lecurrentDataStore = (DataStore) live;

      Set<DataStore.StoreType> lcStoreTypes = lecurrentDataStore.getStoreTypes();
      if ((backupRestoreMode == BackupRestoreMode.INCREMENTAL)
        && (!DataStore.NO_ANCESTORES_STORE_TYPES.contains(lcStoreTypes.iterator().next())))
      {
        // jcurrentAncestors holds the array read from the incoming JSON, and jincomingAncestors
        // holds the one read from the live JSON. Each must be non-empty, or the check throws with
        // the product name of that same side.
        JSONArray jcurrentAncestors = ijson.optJSONArray(decodeString(-8976, 16305));
        if (iMode == BackupRestoreMode.INCREMENTAL)
        {
          if ((jcurrentAncestors == null) || (jcurrentAncestors.length() == 0))
          {
            String productName = ijson.optString(decodeString(-8987, -5265));
            throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(decodeString(-8977, -20767), productName));
          }
          JSONArray jincomingAncestors = cjson.optJSONArray(decodeString(-8970, -21191));
          if ((jincomingAncestors == null) || (jincomingAncestors.length() == 0))
          {
            String productName = cjson.optString(decodeString(-8987, -5265));
            throw new WebGISException(Messages.BACKUP_DATASTORE_NO_ANCESTORS.getMessage(decodeString(-9071, -1001), productName));
          }
          // Entries are compared pairwise, ignoring case, only up to the shorter length. For
          // example, incoming [a, b, c] against live [a, b] passes, while [a, x] against [a, b]
          // throws at index 1, naming both entries.
          for (int i = 0; i < Math.min(jcurrentAncestors.length(), jincomingAncestors.length()); i++) {
            if (!StringUtils.equalsIgnoreCase(jcurrentAncestors.optString(i), jincomingAncestors.optString(i))) {
              throw new WebGISException(Messages.DATASTORE_BACKUP_NOT_MATCH.getMessage(decodeString(-8984, 22988), backupRestoreMode
                .name(), jcurrentAncestors.get(i), jincomingAncestors.get(i)));
            }
          }
        }
      }
    }

    //check store type.
    JSONArray tempJSONCStoreTypes = ijson.optJSONArray(decodeString(-8981, -32741));
    // tempJSONCStoreTypes comes from the incoming JSON and this array from the live JSON. The
    // intersection built below is symmetric, so their order does not change the result.
    JSONArray tempJSONIStoreTypes = cjson.optJSONArray(decodeString(-8981, -32741));
    Set<DataStore.StoreType> tempCStoreTypes = DataStore.fromJSONStoreTypes(tempJSONCStoreTypes);
    Set<DataStore.StoreType> tempIStoreTypes = DataStore.fromJSONStoreTypes(tempJSONIStoreTypes);
    
    // A fresh set is filled and then trimmed, so neither side's parsed set is modified by
    // retainAll.
    Set<DataStore.StoreType> lcommonStoreTypes = new HashSet();
    lcommonStoreTypes.addAll(tempCStoreTypes);
    lcommonStoreTypes.retainAll(tempIStoreTypes);

    // Any shared store type accepts the pair, and three entries are copied from the incoming JSON
    // into the live one; the last uses the key read into jincomingAncestors. With no shared type,
    // null is returned, which getValidatedComponents turns into an error only on its fallback
    // path.
    if (lcommonStoreTypes.size() > 0)
    {
      cjson.put(decodeString(-9024, 23635), ijson.optString(decodeString(-9023, -20224)));
      cjson.put(decodeString(-9006, 17909), ijson.optString(decodeString(-8979, -20055)));
      cjson.put(decodeString(-8970, -21191), ijson.optJSONArray(decodeString(-8970, -21191)));
      return cjson;
    }
    return null;
  }
  
  //
  // validate the incoming components against the live components.
  //
  public static JSONArray getValidatedComponents(Collection<WebGISComponent> live,
    Collection<WebGISComponent> incoming, ComponentType type, BackupRestoreMode backupRestoreMode)
    throws JSONException, Exception
  {
    // Collects the validated live JSON objects, in the iteration order of the incoming mapping URL
    // set.
    JSONArray current = new JSONArray();
    
    // Components are grouped by mapping URL. If any incoming URL is absent from the live set, the
    // whole call prints those components and returns null. The set difference compares strings
    // exactly, while filterByMappingUrl ignores case.
    Set<String> lincomingDeploymentURLs = collectMappingUrls(incoming);
    Set<String> lenovDeploymentURLs = collectMappingUrls(live);
    Set<String> lextraInComponentUrls = new HashSet();
    
    lextraInComponentUrls.addAll(lincomingDeploymentURLs);
    lextraInComponentUrls.removeAll(lenovDeploymentURLs);
    if (lextraInComponentUrls.size() > 0)
    {
      logMismatchedComponents(lextraInComponentUrls, incoming);
      
      return null;
    }
    
    // Every incoming URL now has an exact match in the live set, so the filtered live list always
    // holds at least one component and get(0) finds it.
    for (String lcomponentURL : lincomingDeploymentURLs)
    {
      List<WebGISComponent> lincomingDeployments = filterByMappingUrl(incoming, lcomponentURL);
      List<WebGISComponent> lenovDeployments = filterByMappingUrl(live, lcomponentURL);
      
      if ((lincomingDeployments != null) && (lincomingDeployments.size() > 0))
      {
        // For servers, only the first incoming and first live component under each URL are
        // compared, and a null result is dropped without error.
        if (type == ComponentType.SERVER)
        {
          ((WebGISComponent)lincomingDeployments.get(0)).toJSON();
          ((WebGISComponent)lenovDeployments.get(0)).toJSON();

          JSONObject tvalidatedComponent = getValidatedComponent((WebGISComponent)lenovDeployments.get(0), (WebGISComponent)lincomingDeployments.get(0), type, backupRestoreMode);
          if (tvalidatedComponent != null) {
            current.put(tvalidatedComponent);
          } 
        }
        else if (type == ComponentType.DATASTORE)
        {
          // Each incoming data store with a non-empty store-type set is paired with the first live
          // DataStore that shares a type. Null incoming entries, entries that are not DataStore,
          // and empty type sets are skipped.
          for (WebGISComponent lincomingDeploy : lincomingDeployments)
          {
            if ((lincomingDeploy == null) || (!(lincomingDeploy instanceof DataStore)))
              continue;
            Set<DataStore.StoreType> itypes = ((DataStore)lincomingDeploy).getStoreTypes();
            boolean isCommon = false;
            if ((itypes == null) || (itypes.size() <= 0))
              continue;
            for (WebGISComponent lenovDeploy : lenovDeployments)
            {
              if (!(lenovDeploy instanceof DataStore))
                continue;
              DataStore cdataStore = (DataStore)lenovDeploy;

              Set<DataStore.StoreType> ctypes = cdataStore.getStoreTypes();
              Set<DataStore.StoreType> lcommonStoreTypes = new HashSet();
              lcommonStoreTypes.addAll(itypes);
              lcommonStoreTypes.retainAll(ctypes);

              if (lcommonStoreTypes.size() <= 0)
                continue;
              isCommon = true;
              logger.debug(decodeString(-8964, -8061) + lenovDeploy.getPublicUrl() + decodeString(-9016, 14031) + lcommonStoreTypes);
              // The live data store is checked against its server before the comparison, which
              // throws when no token or no primary admin URL can be obtained.
              validateDataStore(cdataStore);

              // A null result here is dropped without error, unlike the fallback path below.
              JSONObject tvalidatedComponent = getValidatedComponent(lenovDeploy, lincomingDeploy, type, backupRestoreMode);
              if (tvalidatedComponent != null)
                current.put(tvalidatedComponent);
              // only the first data store with a common store type is validated
              break;
            }

            // When no live data store shares a type, the first live component for the URL is
            // validated and compared instead. A null result then throws, naming the first type
            // produced by the incoming set's iterator.
            if (!isCommon) {
              DataStore tvalidCurrentDataStore = validateDataStore((DataStore)lenovDeployments.get(0));
              JSONObject tvalidatedComponent = getValidatedComponent(tvalidCurrentDataStore, lincomingDeploy, type, backupRestoreMode);
              if (tvalidatedComponent != null) {
                current.put(tvalidatedComponent);
              }
              else
              {
                DataStore.StoreType storageType = (DataStore.StoreType)itypes.iterator().next();
                if (storageType != null)
                {
                  logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(storageType.getTitle(), decodeString(-8968, -23761)));
                  throw new WebGISException(Messages.VALIDATE_PARAM_FAIL.getMessage(storageType.getTitle(), 
                    decodeString(-8984, 22988)));
                }
              }
            }
          }

        }

      }

    }

    return current;
  }

  /**
   * Returns null for null input and the input unchanged when it has no server. Otherwise it gets a
   * token from the server's admin URL, asks WebGISUtil.getPrimaryDataStoreAdminURL for a primary
   * admin URL, and returns whatever updateAdminUrl yields for it. An empty token or an empty
   * primary URL throws WebGISException.
   */
  public static DataStore validateDataStore(DataStore dataStore) throws Exception
  {
    if (dataStore == null) {
      return null;
    }
    Server svr = dataStore.getServer();
    
    if (svr == null) {
      return dataStore;
    }
    
    String tokenURL = svr.getAdminUrl();
    String token = svr.generateToken(tokenURL);
    if (StringUtils.isEmpty(token)) {
      throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(svr.getProductName())); }
    String gdbAdminURL = svr.getAdminUrl();
    // The server's admin URL is passed twice, once with the token, and an empty result means no
    // primary could be found.
    String validateAdminURL = WebGISUtil.getPrimaryDataStoreAdminURL(svr.getAdminUrl(), token, gdbAdminURL);
    if (StringUtils.isEmpty(validateAdminURL)) {
      throw new WebGISException(Messages.NO_ALIVE_PRIAMRY_DATASTORE_URL.getMessage(dataStore.getPublicUrl()));
    }

    dataStore = dataStore.updateAdminUrl(validateAdminURL);
    return dataStore;
  }
  
  /**
   * Returns null instead of throwing, both for input that java.net.URL rejects and for input it
   * accepts but URI syntax rejects, such as a space in the path. Both failures are logged only at
   * debug level.
   */
  private static URL parseUrl(String url)
  {
    URL urlObj = null;
    try
    {
      urlObj = new URL(url);
    }
    catch (MalformedURLException e)
    {
      logger.debug(e.getLocalizedMessage());
      return null;
    }
      
    try
    {
      urlObj.toURI();
    }
    catch (URISyntaxException e)
    {
      logger.debug(e.getLocalizedMessage());
      return null;
    }
    
    return urlObj;
  }
  
  /**
   * 
   * @return whether all the portals in incomingPortals are in curPortals
   * @throws MalformedURLException
   */
  private static boolean allIncomingMatched(JSONArray curPortals, JSONArray incomingPortals) throws MalformedURLException
  {
    // Returns true only if every non-null incoming portal's URL value equals, ignoring case, that
    // of some live portal. Null incoming entries are skipped, so an empty or all-null incoming
    // array gives true. The first unmatched portal is printed and logged and ends the loop with
    // false.
    boolean allmatched = true;
    for (int n = 0; n < incomingPortals.length(); n++)
    {
      JSONObject incomingPortal_json = incomingPortals.optJSONObject(n);
      boolean isMatched = false;
      
      if (incomingPortal_json != null)
      {
        String incomingPortalPublicURL = incomingPortal_json.optString(decodeString(-9000, 26813));
        
        for (int i = 0; i < curPortals.length(); i++)
        {
          JSONObject curPortal_json = curPortals.optJSONObject(i);
          if (curPortal_json == null)
            continue;
          String curPortalPublicURL = curPortal_json.optString(decodeString(-8998, 11573));
          if (!StringUtils.equalsIgnoreCase(incomingPortalPublicURL, curPortalPublicURL))
            continue;
          isMatched = true;
          break;
        }

        // Once allmatched turns false the method returns immediately, so later incoming portals
        // are never examined.
        allmatched = (allmatched) && (isMatched);
        if (!allmatched)
        {
          System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-9072, 12872), decodeString(-9010, -3209), decodeString(-9021, 29052)));
          logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-9008, 17484), decodeString(-9004, 658), decodeString(-8975, 4360)));
          if (!incomingPortalPublicURL.isEmpty()) {
            System.out.println(incomingPortalPublicURL);
            logger.info(incomingPortalPublicURL);
          }
          System.out.println();
          System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(-9008, 17484), decodeString(-9004, 658)));
          logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(-9008, 17484), incomingPortalPublicURL, decodeString(-9004, 658)));
          System.out.println();
          return false;
        }
      }
    }

    return allmatched;
  }
  
  /**
   * Index the JSON objects of an array by their non-empty value under the given key.
   * 
   * @param jarr json objects to index
   * @param key the key whose value is used as the map key
   * @return the json objects mapped by their value under key
   */
  private static Map<String, JSONObject> indexByKey(JSONArray jarr, String key)
  {
    // Later objects with the same value replace earlier ones, so the map keeps the last.
    // Non-object elements and objects with an empty or missing value are left out.
    Map<String, JSONObject> results = new HashMap();
    if ((jarr == null) || (jarr.length() <= 0))
      return results;
    for (int i = 0; i < jarr.length(); i++)
    {
      JSONObject jobj = jarr.optJSONObject(i);
      if (jobj == null)
        continue;

      String curPublicURL = jobj.optString(key);
      if (!StringUtils.isEmpty(curPublicURL))
      {
        results.put(curPublicURL, jobj);
      }
    }

    return results;
  }

  //
  // the port of the URL must be the given port, the protocol's default port or unset.
  //
  public static boolean validateURLPort(String urlStr, Integer httpPort, Integer httpsPort, String name) throws Exception
  {
    // Returns true or throws, never false. An empty URL throws URL_EMPTY, an unparsable one throws
    // INVALID_URL, and a port mismatch throws MalformedURLException. A null httpPort or httpsPort
    // turns off the check for that protocol.
    if (StringUtils.isEmpty(urlStr)) {
      throw new WebGISException(Messages.URL_EMPTY.getMessage(name));
    }
    URL urlObject = parseUrl(urlStr);
    if (urlObject == null) {
      throw new WebGISException(Messages.INVALID_URL.getMessage(urlStr));
    }
    
    if ((httpPort != null) && (urlObject.getProtocol().equalsIgnoreCase(decodeString(-8993, -2452))))
    {
      // getPort is -1 when the URL names no port. For example, with httpPort 6080, port 8080
      // throws, while port 6080, port 80 or no port at all passes.
      if (urlObject.getPort() != httpPort.intValue() && urlObject.getPort() != 80 && urlObject.getPort() != -1)
      {
        throw new MalformedURLException(Messages.INVALID_URL_PORT.getMessage(Integer.valueOf(urlObject.getPort()), name + decodeString(-8985, 32285) + urlStr));
      }
    }
    
    if ((httpsPort != null) && (urlObject.getProtocol().equalsIgnoreCase(decodeString(-9005, -30978))))
    {
      // Same rule for the second protocol, with 443 as the extra accepted port: for example, with
      // httpsPort 7443, port 8443 throws and port 443 passes.
      if (urlObject.getPort() != httpsPort.intValue() && urlObject.getPort() != 443 && urlObject.getPort() != -1)
      {
        throw new MalformedURLException(Messages.INVALID_URL_PORT.getMessage(Integer.valueOf(urlObject.getPort()), name + decodeString(-8961, -19232) + urlStr));
      }
    }
    
    return true;
  }
  
  /**
   * Empty or null input gives false, and a non-empty string that parseUrl rejects throws
   * INVALID_URL. Otherwise the protocol is compared with a decoded name, ignoring case.
   */
  public static boolean isHttps(String urlStr)
  {
    if (!StringUtils.isEmpty(urlStr)) {
      URL urlObject = parseUrl(urlStr);
      if (urlObject == null) {
        throw new WebGISException(Messages.INVALID_URL.getMessage(urlStr));
      }
      return urlObject.getProtocol().equalsIgnoreCase(decodeString(-8972, 25989));
    }

    return false;
  }

  /**
   * maxWaitTime is an absolute deadline in epoch milliseconds compared with
   * System.currentTimeMillis, not a duration. The method first checks the admin URL with a
   * deadline five seconds ahead and returns false if it is not available. It then requests a token
   * every five seconds until one is non-empty, throwing once the deadline has passed.
   */
  public static boolean isComponentReachable(WebGISComponent component, long maxWaitTime)
    throws Exception
  {
    Args.checkForNull(component);
    try
    {
      String adminURL = component.getAdminUrl();
      
      if (!HttpUtil.isURLAvailable(adminURL, System.currentTimeMillis() + 5000L)) {
        logger.error(Messages.NOT_RUN.getMessage(component.getProductName(), adminURL));
        return false;
      }

      String tokenURL = adminURL;
      String token = component.generateToken(tokenURL);
      while (StringUtils.isEmpty(token))
      {
        if (System.currentTimeMillis() > maxWaitTime)
        {
          logger.error(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
          throw new WebGISException(Messages.COMPONENT_TOKEN_EMPTY.getMessage(component.getComponentType().getName()));
        }
        
        try
        {
          // An interrupt during the sleep is swallowed, and the loop goes on retrying until a
          // token arrives or the deadline passes.
          Thread.sleep(5000L);
          token = component.generateToken(tokenURL);
        }
        catch (InterruptedException localInterruptedException) {}
      }
      // A WebGISException passes through unchanged, while any other exception is logged at debug
      // level and wrapped in a WebGISException with the same message.
      return true; } catch (WebGISException e) { throw e;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage(), e);
      throw new WebGISException(e.getLocalizedMessage(), e);
    }
  }
  
 
  /**
   * Returns null for an empty or null URL and throws MalformedURLException for an unparsable one.
   * Otherwise it returns the URL's host part.
   */
  public static String getHostName(String adminURL)
    throws MalformedURLException
  {
    String host = null;
    if (StringUtils.isEmpty(adminURL))
      return null;
    URL url = new URL(adminURL);

    if (url != null) {
      host = url.getHost();
    }

    return host;
  }
  
  /**
   * Two non-empty URLs count as the same when their URIs are equal or their hosts match ignoring
   * case, so URLs on one host with different schemes, ports or paths still match. Any exception,
   * including a syntax error, returns false, and so does a URI without a host.
   */
  public static boolean isSameUrl(String u1, String u2) throws Exception
  {
    if ((StringUtil.isEmpty(u1)) || (StringUtil.isEmpty(u2)))
      return false;
    try
    {
      URI uric = new URI(u1);
      URI urii = new URI(u2);
      
      if ((uric != null) && (urii != null))
      {
        if (uric.equals(urii))
          return true;
        if (uric.getHost().equalsIgnoreCase(urii.getHost()))
          return true;
      }
    }
    catch (Exception e)
    {
      return false;
    }
    return false;
  }
  
  //
  // validate the storage JSON by its provider type.
  //
  public static  JSONObject  validateStorageson(JSONObject storageJSON)  throws Exception
  {
    // A missing or empty type entry throws WebGISException. ProviderType.fromValue maps the value,
    // and the same object is returned unchanged.
    String stype = storageJSON.optString(decodeString(-8965, -13084));
    if ((stype == null) || (stype.length() == 0)) {
      throw new WebGISException(decodeString(-9020, -27930));
    }

    ProviderType type = null;
    
    if ((stype == null) || (stype.length() == 0)) {
      throw new WebGISException(decodeString(-8978, 13283));
    }
    type = ProviderType.fromValue(stype);
    // For FileSystem, getString throws JSONException when its entry is absent, which makes that
    // entry required; AmazonS3 and other types add no check.
    if (type == ProviderType.FileSystem)
    {
      // throws if the entry is missing
      storageJSON.getString(decodeString(-9013, -21100));
    }
    else if (type == ProviderType.AmazonS3)
    {
    }
    return storageJSON;
  }
  
  /**
   * Null or empty input gives an empty set. Empty mapping URLs are left out and duplicates
   * collapse, so each distinct non-empty URL appears once.
   */
  private static Set<String> collectMappingUrls(Collection<WebGISComponent> components)
  {
    Set<String> componentUrls = new HashSet();
    if ((components == null) || (components.size() <= 0))
      return componentUrls;
    for (WebGISComponent component : components)
    {
      String componentUrl = component.getMappingUrl();
      if (!StringUtils.isEmpty(componentUrl))
      {
        componentUrls.add(componentUrl);
      }
    }
    return componentUrls;
  }
  
  /**
   * Keeps the components whose mapping URL equals the given one, ignoring case, in the
   * collection's iteration order. Null or empty input, or an empty mappingUrl, gives an empty
   * list.
   */
  private static List<WebGISComponent> filterByMappingUrl(Collection<WebGISComponent> components, String mappingUrl)
  {
    List<WebGISComponent> expected = new ArrayList();
    
    if ((components == null) || (components.size() <= 0) || (StringUtils.isEmpty(mappingUrl)))
      return expected;
    for (WebGISComponent component : components)
    {
      if (!StringUtils.equalsIgnoreCase(component.getMappingUrl(), mappingUrl))
        continue;
      expected.add(component);
    }

    return expected;
  }

  /**
   * Prints and logs the components behind each unmatched mapping URL. A Server shows its URL cut
   * before a decoded separator plus its admin URL, and a DataStore shows its mapping URL, admin
   * URL and store types. Other component types produce no output.
   */
  private static void logMismatchedComponents(Set<String> extraUrls, Collection<WebGISComponent> components)
    throws JSONException, Exception
  {
    if ((extraUrls == null) || (extraUrls.size() <= 0))
      return;
    for (String eurl : extraUrls) {
      List<WebGISComponent> tcomponents = filterByMappingUrl(components, eurl);
      
      if ((tcomponents != null) && (tcomponents.size() > 0))
      {
        for (WebGISComponent tcomponent : tcomponents) {
          // pubicURL holds the component's admin URL, and that is the value printed below.
          String pubicURL = tcomponent.getAdminUrl();
          if ((tcomponent instanceof Server))
          {
            System.out.println(Messages.SERVER_VALIDATION_FAIL.getMessage(decodeString(-8986, 10959)));
            logger.error(Messages.SERVER_VALIDATION_FAIL.getMessage(decodeString(-9003, -19282)));
            System.out.println();
            if (!eurl.isEmpty())
            {
              // eurl is reassigned to the shortened value. Cutting again at a separator that is no
              // longer there leaves it unchanged, so later components under the same URL print the
              // same text.
              eurl = StringUtils.substringBefore(eurl, decodeString(-8997, -296));
              System.out.println(eurl);
              logger.info(eurl);
              System.out.println();
            }    
            if (!pubicURL.isEmpty()) {
              System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8966, -26798), decodeString(-8996, -13569), decodeString(-8975, 4360)));
              logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8988, 3235), decodeString(-8973, -26681), decodeString(-8975, 4360)));
              System.out.println(pubicURL);
              logger.info(pubicURL);
              System.out.println();
            } 
          }
          else if ((tcomponent instanceof DataStore))
          {
            JSONObject tcomponent_json = tcomponent.toJSON();
            // The store types are taken from the component's JSON and printed as JSON text only
            // when the array is non-empty.
            JSONArray storetypes = tcomponent_json.optJSONArray(decodeString(-8980, 3826));

            System.out.println(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(-8984, 22988), decodeString(-9011, 25735)));
            logger.error(Messages.VALIDATE_PARAM_FAIL.getMessage(decodeString(-8984, 22988), decodeString(-8983, -11905)));
            
            System.out.println();
            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-9008, 17484), decodeString(-8984, 22988), decodeString(-8975, 4360)));
            logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-9008, 17484), decodeString(-8984, 22988), decodeString(-8975, 4360)));
            if (!eurl.isEmpty())
            {
              System.out.println(eurl);
              logger.info(eurl);
            }        
            System.out.println();
            if (!pubicURL.isEmpty()) {
              System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8988, 3235), decodeString(-8984, 22988), decodeString(-8975, 4360)));
              logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8988, 3235), decodeString(-8984, 22988), decodeString(-8975, 4360)));
              System.out.println(pubicURL);
              logger.info(pubicURL);
              System.out.println();
            } 
            System.out.println(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8981, -32741), decodeString(-8984, 22988), decodeString(-8975, 4360)));
            logger.info(Messages.WEBGIS_INFO_MESSAGE.getMessage(decodeString(-8981, -32741), decodeString(-8984, 22988), decodeString(-8975, 4360)));
            if (storetypes != null && storetypes.length() > 0)
            {
              System.out.println(storetypes.toString());
              logger.info(storetypes.toString());
            }
            System.out.println();
          }
        }
      }
    }
  }
  
  // unpacks the string table: length-prefixed chunks, each XORed with a block key and a position-dependent value
  static { 
    // The table has 66 slots, the same size as the cache, which bounds the indexes decodeString
    // can read.
    String[] strings = new String[66];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // Length of the first chunk. Each later chunk's length is the data character just after the
    // previous chunk.
    char chunkLength = 8;
    int pos = -1;
    int key = 39;
    boolean lastBlock = false;
    while (true)
    {
      // pos is advanced first so that it steps over the length character; starting from -1, the
      // first chunk begins at index 0.
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      int j = 0;
      do
      {
        int salt;
        // The per-position salt repeats every seven characters and is XORed with the block key.
        // For example, position 4 in the first block uses 39 ^ 63 = 24, and position 0 in the
        // second block uses 15 ^ 29 = 18.
        switch (j % 7)
        {
        case 0: salt = 29; break;
        case 1: salt = 35; break;
        case 2: salt = 2; break;
        case 3: salt = 2; break;
        case 4: salt = 63; break;
        case 5: salt = 97; break;
        default: salt = 91; break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ salt));
        j++;
      } while (j < chars.length);
      // Each chunk fills the next slot, in data order across both blocks, and interning lets equal
      // strings share one instance.
      strings[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < dataLength)
      {
        chunkLength = data.charAt(pos);
        continue;
      }
      // When the first block runs out, the loop switches once to the second block with its own key
      // and first chunk length. Running out of the second block ends the loop.
      if (lastBlock)
        break;
      data = "";
      dataLength = data.length();
      chunkLength = 7;
      pos = -1;
      key = 15;
      lastBlock = true;
    }
    decodedStrings = strings;
    decodedCache = new String[66];
    logger = LoggerFactory.getLogger( ValidationUtil.class);
  }
  
  /**
   * The cache is indexed by h alone, so the k of the first call for a slot fixes the result that
   * every later call with that h receives.
   */
  private static String decodeString(int h, int k)
  {
    // The XOR and 16-bit mask turn h into a slot index. For example, -9017 is 0xFFFFDCC7, which
    // gives 0x16, slot 22, while -9072 gives slot 65, the last one. Any h that maps past 65 throws
    // ArrayIndexOutOfBoundsException.
    h = h ^ 0xDCD1;
    h = h & 0xFFFF;
    if (decodedCache[h] == null)
    {
      char[] chars = decodedStrings[h].toCharArray();
      int mask1 = 0;
      int mask2;
      // mask1 is picked from a fixed 256-entry table by the low byte of the slot's first
      // character, and both starting key bytes are offset by it.
      switch (chars[0]&0xFF)
      {
      case 0: mask1 = 0xb4; break;
      case 1: mask1 = 0x03; break;
      case 2: mask1 = 0x79; break;
      case 3: mask1 = 0xd7; break;
      case 4: mask1 = 0x90; break;
      case 5: mask1 = 0x4b; break;
      case 6: mask1 = 0xa6; break;
      case 7: mask1 = 0x0b; break;
      case 8: mask1 = 0x3e; break;
      case 9: mask1 = 0x6b; break;
      case 10: mask1 = 0x6f; break;
      case 11: mask1 = 0x10; break;
      case 12: mask1 = 0x7f; break;
      case 13: mask1 = 0xc4; break;
      case 14: mask1 = 0x74; break;
      case 15: mask1 = 0xe8; break;
      case 16: mask1 = 0xfd; break;
      case 17: mask1 = 0xf0; break;
      case 18: mask1 = 0x63; break;
      case 19: mask1 = 0xd4; break;
      case 20: mask1 = 0x2e; break;
      case 21: mask1 = 0x07; break;
      case 22: mask1 = 0x4e; break;
      case 23: mask1 = 0x6a; break;
      case 24: mask1 = 0x35; break;
      case 25: mask1 = 0x41; break;
      case 26: mask1 = 0x31; break;
      case 27: mask1 = 0xd8; break;
      case 28: mask1 = 0x7d; break;
      case 29: mask1 = 0xad; break;
      case 30: mask1 = 0xd3; break;
      case 31: mask1 = 0x98; break;
      case 32: mask1 = 0xc0; break;
      case 33: mask1 = 0xdd; break;
      case 34: mask1 = 0x83; break;
      case 35: mask1 = 0x40; break;
      case 36: mask1 = 0x5a; break;
      case 37: mask1 = 0x82; break;
      case 38: mask1 = 0x47; break;
      case 39: mask1 = 0xac; break;
      case 40: mask1 = 0x0e; break;
      case 41: mask1 = 0xb8; break;
      case 42: mask1 = 0x04; break;
      case 43: mask1 = 0x77; break;
      case 44: mask1 = 0x27; break;
      case 45: mask1 = 0x22; break;
      case 46: mask1 = 0x7c; break;
      case 47: mask1 = 0x57; break;
      case 48: mask1 = 0x6d; break;
      case 49: mask1 = 0xec; break;
      case 50: mask1 = 0x50; break;
      case 51: mask1 = 0xeb; break;
      case 52: mask1 = 0x00; break;
      case 53: mask1 = 0xcb; break;
      case 54: mask1 = 0x4f; break;
      case 55: mask1 = 0xb6; break;
      case 56: mask1 = 0xbb; break;
      case 57: mask1 = 0xee; break;
      case 58: mask1 = 0xd2; break;
      case 59: mask1 = 0x1b; break;
      case 60: mask1 = 0xd0; break;
      case 61: mask1 = 0x6c; break;
      case 62: mask1 = 0x4c; break;
      case 63: mask1 = 0x70; break;
      case 64: mask1 = 0x30; break;
      case 65: mask1 = 0xb3; break;
      case 66: mask1 = 0x71; break;
      case 67: mask1 = 0x0d; break;
      case 68: mask1 = 0xe6; break;
      case 69: mask1 = 0xe9; break;
      case 70: mask1 = 0x11; break;
      case 71: mask1 = 0x3b; break;
      case 72: mask1 = 0x1d; break;
      case 73: mask1 = 0x8b; break;
      case 74: mask1 = 0xb1; break;
      case 75: mask1 = 0xbd; break;
      case 76: mask1 = 0x65; break;
      case 77: mask1 = 0x39; break;
      case 78: mask1 = 0x8f; break;
      case 79: mask1 = 0xe4; break;
      case 80: mask1 = 0x55; break;
      case 81: mask1 = 0xf3; break;
      case 82: mask1 = 0x66; break;
      case 83: mask1 = 0x28; break;
      case 84: mask1 = 0x14; break;
      case 85: mask1 = 0x8c; break;
      case 86: mask1 = 0xe7; break;
      case 87: mask1 = 0xa2; break;
      case 88: mask1 = 0xc7; break;
      case 89: mask1 = 0xfb; break;
      case 90: mask1 = 0x81; break;
      case 91: mask1 = 0x15; break;
      case 92: mask1 = 0x32; break;
      case 93: mask1 = 0x61; break;
      case 94: mask1 = 0x02; break;
      case 95: mask1 = 0xc3; break;
      case 96: mask1 = 0xc6; break;
      case 97: mask1 = 0xf5; break;
      case 98: mask1 = 0x84; break;
      case 99: mask1 = 0xce; break;
      case 100: mask1 = 0x4d; break;
      case 101: mask1 = 0x9a; break;
      case 102: mask1 = 0xd1; break;
      case 103: mask1 = 0xbf; break;
      case 104: mask1 = 0x96; break;
      case 105: mask1 = 0xb9; break;
      case 106: mask1 = 0x5e; break;
      case 107: mask1 = 0x5d; break;
      case 108: mask1 = 0xdc; break;
      case 109: mask1 = 0x16; break;
      case 110: mask1 = 0x18; break;
      case 111: mask1 = 0x38; break;
      case 112: mask1 = 0x97; break;
      case 113: mask1 = 0xe1; break;
      case 114: mask1 = 0xc2; break;
      case 115: mask1 = 0x80; break;
      case 116: mask1 = 0xb5; break;
      case 117: mask1 = 0x78; break;
      case 118: mask1 = 0x1e; break;
      case 119: mask1 = 0x91; break;
      case 120: mask1 = 0xd5; break;
      case 121: mask1 = 0x21; break;
      case 122: mask1 = 0x9c; break;
      case 123: mask1 = 0xa3; break;
      case 124: mask1 = 0x75; break;
      case 125: mask1 = 0x1f; break;
      case 126: mask1 = 0x92; break;
      case 127: mask1 = 0x54; break;
      case 128: mask1 = 0x56; break;
      case 129: mask1 = 0x34; break;
      case 130: mask1 = 0xcc; break;
      case 131: mask1 = 0x5c; break;
      case 132: mask1 = 0x0f; break;
      case 133: mask1 = 0x86; break;
      case 134: mask1 = 0xae; break;
      case 135: mask1 = 0xaa; break;
      case 136: mask1 = 0x76; break;
      case 137: mask1 = 0x5f; break;
      case 138: mask1 = 0xa0; break;
      case 139: mask1 = 0x43; break;
      case 140: mask1 = 0x7e; break;
      case 141: mask1 = 0xb0; break;
      case 142: mask1 = 0x13; break;
      case 143: mask1 = 0xd6; break;
      case 144: mask1 = 0xbe; break;
      case 145: mask1 = 0x99; break;
      case 146: mask1 = 0x26; break;
      case 147: mask1 = 0xfc; break;
      case 148: mask1 = 0x19; break;
      case 149: mask1 = 0x37; break;
      case 150: mask1 = 0x45; break;
      case 151: mask1 = 0xea; break;
      case 152: mask1 = 0x1c; break;
      case 153: mask1 = 0xa7; break;
      case 154: mask1 = 0x0a; break;
      case 155: mask1 = 0xa9; break;
      case 156: mask1 = 0xa1; break;
      case 157: mask1 = 0xf4; break;
      case 158: mask1 = 0x44; break;
      case 159: mask1 = 0x4a; break;
      case 160: mask1 = 0x2f; break;
      case 161: mask1 = 0x51; break;
      case 162: mask1 = 0xde; break;
      case 163: mask1 = 0xef; break;
      case 164: mask1 = 0x9b; break;
      case 165: mask1 = 0xf6; break;
      case 166: mask1 = 0x53; break;
      case 167: mask1 = 0x9e; break;
      case 168: mask1 = 0xe3; break;
      case 169: mask1 = 0x5b; break;
      case 170: mask1 = 0x49; break;
      case 171: mask1 = 0x67; break;
      case 172: mask1 = 0x7a; break;
      case 173: mask1 = 0x3d; break;
      case 174: mask1 = 0x2d; break;
      case 175: mask1 = 0x2c; break;
      case 176: mask1 = 0xc8; break;
      case 177: mask1 = 0xf7; break;
      case 178: mask1 = 0x9d; break;
      case 179: mask1 = 0x59; break;
      case 180: mask1 = 0x72; break;
      case 181: mask1 = 0x88; break;
      case 182: mask1 = 0xda; break;
      case 183: mask1 = 0x08; break;
      case 184: mask1 = 0xcf; break;
      case 185: mask1 = 0x52; break;
      case 186: mask1 = 0xa4; break;
      case 187: mask1 = 0x23; break;
      case 188: mask1 = 0xba; break;
      case 189: mask1 = 0x25; break;
      case 190: mask1 = 0xfe; break;
      case 191: mask1 = 0x69; break;
      case 192: mask1 = 0x2b; break;
      case 193: mask1 = 0x95; break;
      case 194: mask1 = 0x68; break;
      case 195: mask1 = 0xcd; break;
      case 196: mask1 = 0xd9; break;
      case 197: mask1 = 0x7b; break;
      case 198: mask1 = 0xa5; break;
      case 199: mask1 = 0xe2; break;
      case 200: mask1 = 0xf9; break;
      case 201: mask1 = 0x09; break;
      case 202: mask1 = 0x29; break;
      case 203: mask1 = 0xca; break;
      case 204: mask1 = 0xe0; break;
      case 205: mask1 = 0x85; break;
      case 206: mask1 = 0x3c; break;
      case 207: mask1 = 0xc1; break;
      case 208: mask1 = 0xb2; break;
      case 209: mask1 = 0x87; break;
      case 210: mask1 = 0x8a; break;
      case 211: mask1 = 0x05; break;
      case 212: mask1 = 0x48; break;
      case 213: mask1 = 0x46; break;
      case 214: mask1 = 0x94; break;
      case 215: mask1 = 0x06; break;
      case 216: mask1 = 0x73; break;
      case 217: mask1 = 0x33; break;
      case 218: mask1 = 0xc5; break;
      case 219: mask1 = 0x17; break;
      case 220: mask1 = 0x9f; break;
      case 221: mask1 = 0x89; break;
      case 222: mask1 = 0x01; break;
      case 223: mask1 = 0x24; break;
      case 224: mask1 = 0x12; break;
      case 225: mask1 = 0xed; break;
      case 226: mask1 = 0xbc; break;
      case 227: mask1 = 0x0c; break;
      case 228: mask1 = 0xab; break;
      case 229: mask1 = 0xf2; break;
      case 230: mask1 = 0x2a; break;
      case 231: mask1 = 0xe5; break;
      case 232: mask1 = 0x20; break;
      case 233: mask1 = 0x64; break;
      case 234: mask1 = 0xf8; break;
      case 235: mask1 = 0x93; break;
      case 236: mask1 = 0xb7; break;
      case 237: mask1 = 0x3f; break;
      case 238: mask1 = 0xc9; break;
      case 239: mask1 = 0x36; break;
      case 240: mask1 = 0x3a; break;
      case 241: mask1 = 0xdb; break;
      case 242: mask1 = 0x8d; break;
      case 243: mask1 = 0xff; break;
      case 244: mask1 = 0x58; break;
      case 245: mask1 = 0xdf; break;
      case 246: mask1 = 0x42; break;
      case 247: mask1 = 0xaf; break;
      case 248: mask1 = 0xf1; break;
      case 249: mask1 = 0xa8; break;
      case 250: mask1 = 0x62; break;
      case 251: mask1 = 0x6e; break;
      case 252: mask1 = 0x8e; break;
      case 253: mask1 = 0x1a; break;
      case 254: mask1 = 0x60; break;
      default: mask1 = 0xfa; break;
      }
      mask1=(mask1&0xFF);
      mask2 = k;
      // The low byte of k minus mask1 is wrapped into 0..255, and the high byte is treated the
      // same way below. For example, k = -6371 has low byte 29 and high byte 231, so a mask1 of 64
      // turns them into 221 and 167.
      k = (k & 0x00FF) - mask1;
      if (k < 0)
      {
        k += 256;
      }
      mask2 = mask2 & 0xFFFF;
      mask2 = mask2 >>> 8;
      mask2 = mask2 - mask1;
      if (mask2 < 0)
      {
        mask2 += 256;
      }

      // Even positions use one key and odd positions the other. After each character is decoded,
      // its key is rotated right by three bits within a byte and XORed with that decoded
      // character, so each key depends on the characters before it. For example, 221 rotates to
      // 187.
      for (int i = 0; i < chars.length; i++)
      {
        if (i % 2 == 0)  // even
        {
          chars[i] = (char)(chars[i]^k);
          k = ((k >>> 3 | k << 5) ^ chars[i]) & 0x000000FF;
        }
        else // odd
        {
          chars[i] = (char)(chars[i]^mask2);
          mask2 = ((mask2 >>> 3 | mask2 << 5) ^ chars[i]) & 0x000000FF;
        }
      }
      // The decoded string is interned and stored, so later calls with this h skip the decoding.
      decodedCache[h] = new String(chars).intern();
    }
        
    return decodedCache[h];
  }
}
