/*
 * Writes this machine's heartbeat through the site's server machine manager on a schedule that the
 * node agent drives. The agent reads the period from getPeriodicInterval and the first-run delay
 * from getInitialDelayInterval, and then calls run. load must come first, because it supplies the
 * logger that run uses when a write fails.
 */
package com.esri.arcgis.turing.admin.plugins;

import com.esri.arcgis.carbon.admin.AdminProperties;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.nodeagent.NodeAgentContext;
import com.esri.arcgis.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.turing.admin.TuringSiteManager;

import java.util.Map;

public class HeartBeatWriter extends NodeAgentPeriodicTask
                                    implements NodeAgentPlugin {
    private static final String NAME = HeartBeatWriter.class.getSimpleName();
    /**
     * Read once per instance from admin properties. A value that is not a decimal long makes
     * construction fail with NumberFormatException.
     */
    private long periodicInterval = Long.parseLong(AdminProperties.get("MACHINE_HEARTBEAT_INTERVAL_MINS"));
    /**
     * Stays null until load assigns the context's logger.
     */
    private Logger logger = null;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void load(Map<String, String> parameters, NodeAgentContext pluginContext) {
        this.logger = pluginContext.getLogger();
    }

    @Override
    public void install() {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void uninstall() {

    }

    @Override
    public boolean isPeriodicTask() {
        return true;
    }

    @Override
    public long getPeriodicInterval() {
        return this.periodicInterval;
    }

    @Override
    public long getInitialDelayInterval() {
        // No initial delay is requested, while HeartBeatsProcessor requests 15.
        return 0;
    }
    public void run() {
        try {
            // While the site is not ready nothing is written and run just returns. Errors are
            // caught below and logged only at debug level, so none propagates out of run.
            if (TuringSiteManager.getInstance().isSiteReady()) {
                TuringSiteManager.getInstance().getServerMachineManager().writeHeartBeat();
            }
        } catch (Exception e) {
            logger.debug(e);
            logger.debug("Failure to write heartbeat from machine to config-store. "+ e.getMessage());
        }
    }
}
