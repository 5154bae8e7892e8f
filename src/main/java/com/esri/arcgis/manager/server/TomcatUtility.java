package com.esri.arcgis.manager.server;

import java.util.Properties;

import com.esri.arcgis.manager.ManagerException;

/**
 * Restarts the managed application server with new settings. The server is a host program: the command that
 * restarts it is named by the system property {@code manager.appserver.restart}; its JVM options go to it in the
 * environment variable {@code CATALINA_OPTS}.
 */
public final class TomcatUtility {

    private static final TomcatUtility INSTANCE = new TomcatUtility();

    private TomcatUtility() {
    }

    public static TomcatUtility get() {
        return INSTANCE;
    }

    public void restart(Properties properties) throws ManagerException {
        String command = System.getProperty("manager.appserver.restart");
        if (command == null || command.isEmpty()) {
            throw new ManagerException("No application server restart command is set (manager.appserver.restart).");
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(command.split(" ")).inheritIO();
            String opts = properties.getProperty(ManagerConfig.MANAGERAPPSERVER_JVM_OPTS);
            if (opts != null) {
                pb.environment().put("CATALINA_OPTS", opts);
            }
            int rc = pb.start().waitFor();
            if (rc != 0) {
                throw new ManagerException("Application server restart failed: exit code " + rc);
            }
        } catch (ManagerException e) {
            throw e;
        } catch (Exception e) {
            throw new ManagerException("Application server restart failed", e);
        }
    }
}
