/*
 * Periodically records this machine's resource usage as JSON in the site's arcgissystem directory,
 * as a TimerTask whose run delegates to writeStatistics. Each run refreshes the shared hardware
 * configuration and removes its static fields. It adds per-container statistics when they can be
 * gathered, then writes the result to <arcgissystem>/<fully qualified host>/statistics.json, the
 * same path TuringSystemManager reads the local snapshot from.
 */
package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.machines.HardwareConfiguration;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;
import com.esri.arcgis.carbon.common.ExceptionUtil;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.turing.admin.TuringAdminLogCode;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsWriter
  extends TimerTask
{
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogsDir(), PathFinder.getEtcDir(), PathFinder.getDefaultStatsDir());
  private static final String STATISTICS_ITEM = "statistics.json";
  private TuringSiteManager _siteManager;
  
  public StatisticsWriter(TuringSiteManager siteManager)
  {
    this._siteManager = siteManager;
  }
  
  @Override
  public void run()
  {
    try
    {
      writeStatistics();
    }
    catch (AdminException e)
    {
      this.logger.log(Level.WARNING, TuringAdminLogCode.FAILED_TO_WRITE_STATISTICS, e);
    }
  }
  
  private void writeStatistics()
  {
    try
    {
      // Nothing is written and no error is raised until the site is both ready and connected, nor
      // when no arcgissystem directory is registered.
      if ((this._siteManager.isSiteReady()) && (this._siteManager.isSiteConnected()))
      {
        ServerDirectory arcgissystem = this._siteManager.getConfigStore().getServerDirByName("arcgissystem");
        if (arcgissystem != null)
        {
          String statisticsContainer = arcgissystem.getPath() + File.separator + ServerIPUtil.getFQLocalHost() + File.separator + "statistics.json";
          
          // The per-host folder must exist before the file can be written into it.
          FileUtil.createDirIfNotExist(arcgissystem.getPath() + File.separator + ServerIPUtil.getFQLocalHost());
          
          HardwareConfiguration hc = HardwareConfiguration.getInstance();
          hc.update(TuringSiteManager.getInstance());
          
          // Static hardware details are not part of the periodic statistics
          JSONObject statsJSON = hc.toJSON();
          List<String> fieldsToRemove = Arrays.asList(new String[] { "cpu", "os", "numPhysicalProcessors", "numLogicalProcessors" });
          for (String key : fieldsToRemove) {
            if (statsJSON.has(key)) {
              statsJSON.remove(key);
            }
          }
          try
          {
            // A failure collecting container stats is only debug-logged, so the snapshot is still
            // written, just without a containers key.
            JSONArray allContainerStatsLocal = this._siteManager.getContainersManager().getAllContainerStatsLocal();
            statsJSON.put("containers", allContainerStatsLocal);
          }
          catch (Exception e)
          {
            this.logger.debug(e);
          }
          FileUtil.writeStringToFile(statisticsContainer, statsJSON.toString() + "\n", true);
        }
      }
    }
    catch (Exception e)
    {
      // Every other failure is debug-logged and rethrown unchecked as AdminException, which run
      // turns into a warning.
      this.logger.log(Level.DEBUG, TuringAdminLogCode.FAILED_TO_WRITE_STATISTICS, new String[] { ExceptionUtil.getExceptionString(e) });
      throw new AdminException(e);
    }
  }
}
