/*
 * Management contract for starting, stopping and checking a database server.
 */
package com.esri.arcgis.manager.security.securitystore.util;

public interface DBControllerMBean {
    public void startDB(String dbName);

    public void stopDB(boolean quiet);

    public boolean isStarted();
}
