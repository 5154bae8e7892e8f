// Stand-in for the web ADF security library (not served): user/role store in a JDBC database (Derby by default).
// Tables USERS(USERNAME, PASSWORD), ROLES(ROLENAME), USER_ROLES(USERNAME, ROLENAME) are created when missing.
package com.esri.adf.security.store;

import com.esri.adf.security.exception.ArcGISSecurityException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBStore {
    private Connection connection;

    /** Connects with the parameters (driver, URL, account) and checks that the database answers. */
    public boolean testConnection(Map<String, String> parameters) throws ArcGISSecurityException {
        open(parameters);
        try {
            return connection.isValid(5);
        } catch (SQLException e) {
            throw new ArcGISSecurityException(e.getMessage(), e);
        }
    }

    public void open(Map<String, String> parameters) throws ArcGISSecurityException {
        DBConnectParams p = new DBConnectParams();
        p.setParameters(parameters);
        p.verifyParameters();
        close();
        try {
            Class.forName(p.getDriverName());
            connection = p.getUserName() == null ? DriverManager.getConnection(p.getURL())
                    : DriverManager.getConnection(p.getURL(), p.getUserName(), p.getUserPwd());
            DatabaseMetaData md = connection.getMetaData();
            String[][] tables = {{"USERS", "CREATE TABLE USERS (USERNAME VARCHAR(128) PRIMARY KEY, PASSWORD VARCHAR(256))"},
                    {"ROLES", "CREATE TABLE ROLES (ROLENAME VARCHAR(128) PRIMARY KEY)"},
                    {"USER_ROLES", "CREATE TABLE USER_ROLES (USERNAME VARCHAR(128), ROLENAME VARCHAR(128))"}};
            for (String[] t : tables) {
                try (ResultSet rs = md.getTables(null, null, t[0], null); Statement st = connection.createStatement()) {
                    if (!rs.next()) st.executeUpdate(t[1]);
                }
            }
        } catch (ClassNotFoundException | SQLException e) {
            throw new ArcGISSecurityException("Cannot connect to " + p.getURL(), e);
        }
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
        }
        connection = null;
    }

    /** Runs an update with the values as parameters; returns the rows changed. */
    public int update(String sql, String... values) throws ArcGISSecurityException {
        try (PreparedStatement ps = prepare(sql, values)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new ArcGISSecurityException(e.getMessage(), e);
        }
    }

    /** Runs a query with the values as parameters; returns the first column of each row. */
    public List<String> query(String sql, String... values) throws ArcGISSecurityException {
        List<String> out = new ArrayList<String>();
        try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException e) {
            throw new ArcGISSecurityException(e.getMessage(), e);
        }
        return out;
    }

    private PreparedStatement prepare(String sql, String... values) throws SQLException, ArcGISSecurityException {
        if (connection == null) throw new ArcGISSecurityException("Store is not open");
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
        return ps;
    }
}
