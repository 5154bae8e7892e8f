/*
 * Makes unregistering a machine locally also stop that machine's containers and, on Windows,
 * unstamp its workspace directories, before the base class does the unregister. init stores typed
 * references to the config store and site manager, which unregisterMachineLocal needs, so init
 * must run first.
 */
package com.esri.arcgis.turing.admin.machines;

import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.machines.ServerMachineManager;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.system.ServerDirectoryType;
import com.esri.arcgis.carbon.admin.system.SystemManager;
import com.esri.arcgis.carbon.common.OSUtil;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.store.TuringConfigStore;

public class TuringMachineManager extends ServerMachineManager
{
  private TuringConfigStore _turingConfigStore;
  private TuringSiteManager _turingSiteManager;

  @Override
  public void init(ConfigStore configStore, SiteManager siteMgr) {
    // Both casts throw ClassCastException unless the Turing subclasses are passed. The same
    // objects then go to super.init, so both classes share one store and one site manager.
    _turingConfigStore = (TuringConfigStore) configStore;
    _turingSiteManager = (TuringSiteManager) siteMgr;
    super.init(_turingConfigStore, _turingSiteManager);
  }

  @Override
  public void unregisterMachineLocal() {
    // Terminate the containers for this machine before unregistering it.
    _turingSiteManager.terminateDockerContainers(false);

    // On Windows unstamp the workspace directories before the unregister call
    if (OSUtil.isWindows()) {
      SystemManager sysMgr = _turingSiteManager.getSystemManager();
      sysMgr.unstampServerDirectories(_turingConfigStore.getAllServerDirs(ServerDirectoryType.WORKSPACE));
    }

    // Runs last, after the containers are stopped and the directories are unstamped.
    super.unregisterMachineLocal();
  }
  
}
