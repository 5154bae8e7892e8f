/*
 * Periodic cleanup run as a java.util.TimerTask. Each run does nothing until the site reports
 * ready. It then has the notebooks manager refresh last-activity dates, remove notebooks without a
 * container and clean up idle ones, and finally has the containers manager delete old containers
 * with no sessions. Each step has its own try block, so a failure is logged and the later steps
 * still run.
 */
package com.esri.arcgis.turing.admin.notebooks;

import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.logging.LoggerFactory;
import com.esri.arcgis.turing.admin.TuringAdminLogCode;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.system.ContainersManager;
import com.esri.arcgis.turing.admin.util.PathFinder;

import java.util.TimerTask;

public class NotebookTimerCleanupSessions extends TimerTask {
  private Logger logger = LoggerFactory.getAdminLogger(
          PathFinder.getDefaultLogsDir(),
          PathFinder.getEtcDir(),
          PathFinder.getDefaultStatsDir()
  );

  @Override
  public void run() {
    cleanUpSessions();
  }

  private void cleanUpSessions() {
    try {
      // if the site isn't set up yet, don't do anything
      if (!TuringSiteManager.getInstance().isSiteReady()) {
        return;
      }

      // get the managers that are necessary
      logger.log(Level.FINE, TuringAdminLogCode.RUNNING_NOTEBOOK_SESSION_CLEANUP);
      NotebooksManager nm = TuringSiteManager.getInstance().getNotebooksManager();
      ContainersManager cm = TuringSiteManager.getInstance().getContainersManager();

      // Update the last activity date for the notebooks
      try {
        nm.updateNotebooksLastActivityDate();
      } catch (Exception e) {
        // The exception text goes only to debug, while the INFO entry carries a fixed log code;
        // each later step follows the same pattern.
        logger.debug(e.getLocalizedMessage());
        logger.log(Level.INFO, TuringAdminLogCode.FAILED_TO_UPDATE_NOTEBOOK_LAST_ACTIVITY);
      }

      // delete notebooks that don't have containers
      try {
        nm.cleanUpNotebooksWithoutContainer();
      } catch (Exception e) {
        logger.debug(e.getLocalizedMessage());
        logger.log(Level.INFO, TuringAdminLogCode.FAILED_TO_REMOVE_NOTEBOOKS_WITH_NO_CONTAINERS);
      }

      // Check for notebooks past their timeout
      try {
        nm.cleanUpIdleNotebooks();
      } catch (Exception e) {
        logger.debug(e.getLocalizedMessage());
        logger.log(Level.INFO, TuringAdminLogCode.FAILED_TO_CLEANUP_IDLE_NOTEBOOKS);
      }

      // Delete old containers that have no notebook sessions
      try {
        cm.deleteOldContainersNoSessions();
      } catch (Exception e) {
        logger.debug(e.getLocalizedMessage());
        logger.log(Level.INFO, TuringAdminLogCode.FAILED_TO_CLEAN_UP_EMPTY_CONTAINERS);
      }

    } catch (Exception e) {
      // Catches failures from the site check or the manager lookups and rethrows nothing. An
      // exception escaping TimerTask.run would end the java.util.Timer thread and cancel its later
      // runs.
      logger.debug(e.getLocalizedMessage());
      logger.log(Level.WARNING, TuringAdminLogCode.FAILED_RUNNING_NOTEBOOK_SESSION_CLEANUP);
    }
  }
}
