// Stand-in for the web ADF security library (not served): connection parameters of the JDBC user/role store.
package com.esri.adf.security.store;

import com.esri.adf.security.exception.ArcGISSecurityException;

public class DBConnectParams extends ConnectParams {
    public static final String DRIVER = "DatabaseDriver", URL = "DatabaseConnectionURL";

    public String getDatabaseName() { return get("DatabaseName"); }
    public void setDatabaseName(String v) { set("DatabaseName", v); }
    public String getDriverName() { return get(DRIVER); }
    public void setDriverName(String v) { set(DRIVER, v); }
    public String getURL() { return get(URL); }
    public void setURL(String v) { set(URL, v); }
    public boolean isUserInDb() { return flag("UserInDb"); }
    public void setUserInDb(boolean v) { set("UserInDb", v); }
    public boolean isRoleInDb() { return flag("RoleInDb"); }
    public void setRoleInDb(boolean v) { set("RoleInDb", v); }

    /** The Derby network client URL of host, port and database: jdbc:derby://host:port/db;create=true. */
    public String getPreparedURL() throws ArcGISSecurityException {
        require("HostName");
        return "jdbc:derby://" + getHostName() + ":" + getPortNumber() + "/" + getDatabaseName() + ";create=true";
    }

    public void verifyParameters() throws ArcGISSecurityException {
        require(DRIVER);
        require(URL);
    }
}
