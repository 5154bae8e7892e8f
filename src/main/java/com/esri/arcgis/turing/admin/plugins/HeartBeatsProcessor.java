/*
 * Asks the site's server machine manager, on a schedule, to check the heartbeats that server
 * machines have written, but only once the site is ready. The node agent takes the interval and
 * initial delay from the two getters and then invokes run. The logger comes from load, so load
 * must come before any run that can fail.
 */
package com.esri.arcgis.turing.admin.plugins;

import com.esri.arcgis.carbon.admin.AdminProperties;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.nodeagent.NodeAgentContext;
import com.esri.arcgis.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.turing.admin.TuringSiteManager;

import java.util.Map;

public class HeartBeatsProcessor extends NodeAgentPeriodicTask
                                    implements NodeAgentPlugin {
    private static final String NAME = HeartBeatsProcessor.class.getSimpleName();
    /**
     * Parsed once at construction from admin properties. A non-numeric value throws
     * NumberFormatException, and the plugin cannot be created.
     */
    private long periodicInterval = Long.parseLong(AdminProperties.get("PROCESS_MACHINES_HEARTBEAT_CHECK_INTERVAL_MINS"));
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
        // Requests a first-run delay of 15, where HeartBeatWriter requests 0.
        return 15;
    }
    public void run() {
        try {
            // Skipped while the site is not ready. Any exception from the check is logged at debug
            // level and swallowed, so none propagates to the caller.
            if (TuringSiteManager.getInstance().isSiteReady()) {
                TuringSiteManager.getInstance().getServerMachineManager().processServerMachinesHeartbeatCheck();
            }
        } catch (Exception e) {
            logger.debug(e);
            logger.debug("Failure to process heartbeats. "+ e.getMessage());
        }
    }
}
