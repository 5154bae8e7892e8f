/*
 * Manages Turing system properties and statistics across the site. init must run first, since it
 * captures the Turing config store and site manager used by the update and site-wide statistics
 * methods. A property update is validated and saved to the config store, then Tomcat is restarted
 * on every machine. Statistics come from the local statistics.json file written by
 * StatisticsWriter, or from remote machines through their admin endpoints.
 */
package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.AdminLogCode;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.client.AdminClient;
import com.esri.arcgis.carbon.admin.machines.ServerMachine;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.SystemManager;
import com.esri.arcgis.carbon.admin.util.AdminTokenUtil;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.turing.admin.TuringAdminLogCode;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.store.TuringConfigStore;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuringSystemManager extends SystemManager
{
  private TuringConfigStore _turingConfigStore;
  private TuringSiteManager _turingSiteManager;
  private Logger _logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(), PathFinder.getDefaultStatsDir());
  private static final String STATISTICS_ITEM = "statistics.json";
  private static final String MOST_RECENT_STATISTICS = "mostRecentStatistics";
  
  @Override
  public void init(ConfigStore configStore, SiteManager siteManager)
  {
    // The casts throw ClassCastException unless the Turing implementations are passed, and super
    // receives the same objects.
    this._turingConfigStore = ((TuringConfigStore)configStore);
    this._turingSiteManager = ((TuringSiteManager)siteManager);
    super.init(this._turingConfigStore, this._turingSiteManager);
  }
  
  public boolean updateSystemPropertiesConfig(String properties)
    throws AdminException
  {
    try
    {
      // Null or empty input is rejected with false before anything is parsed, stored or restarted.
      if (StringUtils.isEmpty(properties)) {
        return false;
      }
      TuringSystemConfig sp = new TuringSystemConfig(properties);
      
      assertInputPropertiesNonNegativeNumber(sp);
      
      // Validation precedes storing, so a negative value leaves the stored properties untouched.
      this._turingConfigStore.putSystemPropertiesConfig(sp);
      
      // Other machines in the site are asked to restart so they pick up the new properties
      ArrayList<String> sms = this._turingSiteManager.getServerMachineManager().getAllServerMachinesNames();
      for (String s : sms) {
        if (!ServerIPUtil.isLocalHost(s)) {
          // A fresh admin token is generated per remote machine, and a failure reaching one
          // machine is debug-logged and skipped so the rest still get the request.
          try
          {
            String token = AdminTokenUtil.generateAdminToken(this._turingSiteManager.getTokenManager(), 
              this._turingConfigStore);
            ServerMachine machine = this._turingConfigStore.getServerMachine(s);
            AdminClient adminClient = new AdminClient(machine.getAdminURL(), token, null);
            adminClient.doLocalOperation("restartTomcat", s);
          }
          catch (Exception e)
          {
            this._logger.debug(e.getMessage());
          }
        }
      }
      // The local restart comes last, after every remote request has been sent.
      this._turingSiteManager.restartTomcatLocal();
      
      return true;
    }
    catch (AdminException a)
    {
      throw new AdminException(a);
    }
    catch (JSONException j)
    {
      // Malformed JSON in properties ends up here.
      this._logger.debug(j);
      throw new AdminException(j);
    }
    catch (Exception e)
    {
      // Any other failure is replaced by the generic update-failed code, keeping the original
      // cause only in the debug log.
      this._logger.debug(e);
      this._logger.log(Level.WARNING, AdminLogCode.FAILED_TO_UPDATE_SYSTEM_PROPERTIES, new String[0]);
      throw new AdminException(AdminLogCode.FAILED_TO_UPDATE_SYSTEM_PROPERTIES);
    }
  }
  
  public void assertInputPropertiesNonNegativeNumber(TuringSystemConfig sp)
  {
    try
    {
      // A listed key is checked only if present, and absent keys pass. For example
      // {"containersStartPort": -1} throws the non-negative error naming containersStartPort,
      // while 0 is accepted. diskSpaceThresholdGB is listed twice, which only repeats its check.
      List<String> props = new ArrayList<>(Arrays.asList(new String[] { "webSocketSize", "maxExecuteNotebookContainersPerNode", "maxContainersPerNode", "containersStopPort", "containersStartPort", "diskSpaceThresholdGB", "idleNotebookThreshold", "containerCreatedThreshold", "diskSpaceThresholdGB", "maxExecuteNotebookTimeMinutes" }));
      for (String prop : props) {
        if ((sp.has(prop)) && (sp.getInt(prop) < 0)) {
          throw new AdminException(TuringAdminLogCode.INPUT_SHOULD_BE_NON_NEGATIVE_NUMBER.params(prop));
        }
      }
    }
    catch (AdminException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Any other exception while reading a value yields the same code without the key name.
      throw new AdminException(TuringAdminLogCode.INPUT_SHOULD_BE_NON_NEGATIVE_NUMBER);
    }
  }
  
  public JSONObject getSystemStatistics()
    throws Exception
  {
    ArrayList<String> machines = this._turingSiteManager.getServerMachineManager().getAllServerMachinesNames();
    
    JSONArray results = new JSONArray();
    for (String machine : machines)
    {
      JSONObject result;
      // The local machine is matched by case-insensitive comparison with the fully qualified host
      // name and is read from disk rather than over HTTP.
      if (machine.equalsIgnoreCase(ServerIPUtil.getFQLocalHost()))
      {
        result = getLocalSystemStatistics();
      }
      else
      {
        String token = AdminTokenUtil.generateAdminToken(this._turingSiteManager.getTokenManager(), this._turingConfigStore);
        ServerMachine serverMachine = this._turingSiteManager.getServerMachineManager().getServerMachine(machine);
        AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), token, null);
        // Exceptions from a remote call propagate, so one unreachable machine fails the whole
        // result.
        result = adminClient.doLocalOperation("mostRecentStatistics", null);
        // The remote response's status field is dropped so remote and local entries have the same
        // shape.
        if (result.has("status")) {
          result.remove("status");
        }
      }
      result.put("machineName", machine);
      
      results.put(result);
    }
    // Result shape: {"mostRecentStatistics": [{...stats, "machineName": name}, ...]}, one entry
    // per registered machine.
    return new JSONObject().put("mostRecentStatistics", results);
  }
  
  public JSONObject getLocalSystemStatistics()
    throws Exception
  {
    ServerDirectory arcgissystem = TuringSiteManager.getInstance().getConfigStore().getServerDirByName("arcgissystem");
    JSONObject statistics = new JSONObject();
    // An empty object is returned when no arcgissystem directory is registered or the file reads
    // as null or empty.
    if (arcgissystem != null)
    {
      String statisticsContainer = arcgissystem.getPath() + File.separator + ServerIPUtil.getFQLocalHost() + File.separator + "statistics.json";
      String fileContents = FileUtil.readFileAsString(statisticsContainer);
      if ((fileContents != null) && (!fileContents.isEmpty())) {
        statistics = new JSONObject(fileContents);
      }
    }
    return statistics;
  }
}
