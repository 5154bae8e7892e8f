/*
 * Reads the security settings from an XML properties file, then opens a database store from them
 * only when a user or role call first needs it, and reuses that store until the settings are
 * reloaded. Every edit and lookup runs parameterized SQL on three tables, USERS, ROLES and
 * USER_ROLES, through update and query. The query method fetches one column and then filters,
 * sorts and trims it in memory. The store type comes from the class names of the user and role
 * stores and the database URL, and directory stores (LDAP, AD) refuse every database call.
 */
package com.esri.arcgis.manager.security.mbeans;

import com.esri.adf.security.exception.ArcGISSecurityException;
import com.esri.adf.security.store.ArcGISSecurityRole;
import com.esri.adf.security.store.ArcGISSecurityUser;
import com.esri.adf.security.store.DBStore;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.security.util.StoreType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Users and roles of the site, kept in the store the security properties file (Properties XML, written by
 * StoreConfiguration) names. Users and roles are edited in a database store; directory stores are read by their own
 * servers.
 */
public class PrincipalStore implements PrincipalStoreMBean {
	private final File securityFile;
	/**
	 * Replaced whole on each reload and never edited in place; getAllProperties hands out a copy
	 * so callers cannot change it.
	 */
	private Properties properties = new Properties();
	/**
	 * Null until db() first opens it and again after each reload.
	 */
	private DBStore store;

	public PrincipalStore(File securityFile) throws ManagerException {
		this.securityFile = securityFile;
		// Here the store is still null, so the reload only reads the file.
		reloadPrincipalStore();
	}

	/** Reads the security properties file again and reopens the store it names. */
	public void reloadPrincipalStore() throws ManagerException {
		Properties p = new Properties();
		// A null or missing file leaves the properties empty; the store type is then null, and
		// db() still tries to open a database store with no parameters.
		if (securityFile != null && securityFile.isFile()) {
			try (InputStream in = new FileInputStream(securityFile)) {
				// loadFromXML expects the XML properties format, not key=value text.
				p.loadFromXML(in);
			} catch (IOException e) {
				throw new ManagerException(e);
			}
		}
		properties = p;
		// The old store is closed before it is dropped, so the next db() call opens a new one with
		// the new settings.
		if (store != null) store.close();
		store = null;
	}

	public Properties getAllProperties() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	private DBStore db() throws ManagerException {
		if (store == null) {
			StoreType type = getUserStoreType();
			// This is checked before anything is opened; a null, DERBY or EXTERNALDB type all go
			// on to open a database store.
			if (type == StoreType.LDAP || type == StoreType.AD)
				throw new ManagerException("Users and roles of this store are edited on its directory server");
			Map<String, String> params = new HashMap<String, String>();
			// Every setting goes to open as a parameter, copied into a String map.
			for (String key : properties.stringPropertyNames()) params.put(key, properties.getProperty(key));
			DBStore s = new DBStore();
			try {
				s.open(params);
			} catch (ArcGISSecurityException e) {
				throw new ManagerException(e);
			}
			// Assigned only after open succeeds, so a failed open is tried again on the next call.
			store = s;
		}
		return store;
	}

	private int update(String sql, String... values) throws ManagerException {
		try {
			// The count of changed rows comes back; modifyUser reads 0 as no such user.
			return db().update(sql, values);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(e);
		}
	}

	/** Runs a query on one column; filter is a substring of the value, limit <= 0 means all, sortOrder "desc" reverses. */
	private List<String> query(String sql, int limit, String filter, String sortOrder, String... values) throws ManagerException {
		List<String> rows;
		try {
			rows = db().query(sql, values);
		} catch (ArcGISSecurityException e) {
			throw new ManagerException(e);
		}
		List<String> out = new ArrayList<String>();
		for (String r : rows)
			if (filter == null || r.toLowerCase().contains(filter.toLowerCase())) out.add(r);
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		out.sort(null);
		if ("desc".equalsIgnoreCase(sortOrder)) java.util.Collections.reverse(out);
		// The limit is applied after filtering and sorting, so it keeps the first rows in the
		// chosen order; limit 3 on five names keeps the first three.
		return limit > 0 && out.size() > limit ? new ArrayList<String>(out.subList(0, limit)) : out;
	}

	public void addUser(ArcGISSecurityUser user) throws ManagerException {
		// The name is checked before the insert, so an existing user gives an error rather than a
		// second row.
		if (!query("SELECT USERNAME FROM USERS WHERE USERNAME = ?", 0, null, null, user.getName()).isEmpty())
			throw new ManagerException("User " + user.getName() + " exists");
		update("INSERT INTO USERS (USERNAME, PASSWORD) VALUES (?, ?)", user.getName(), user.getPassword());
	}

	public void deleteUser(String name) throws ManagerException {
		// Memberships are deleted first, so no USER_ROLES row is left naming a removed user.
		update("DELETE FROM USER_ROLES WHERE USERNAME = ?", name);
		update("DELETE FROM USERS WHERE USERNAME = ?", name);
	}

	public void modifyUser(ArcGISSecurityUser user) throws ManagerException {
		if (update("UPDATE USERS SET PASSWORD = ? WHERE USERNAME = ?", user.getPassword(), user.getName()) == 0)
			throw new ManagerException("No user " + user.getName());
	}

	public ArcGISSecurityUser getUser(String name) throws ManagerException {
		List<String> pwd = query("SELECT PASSWORD FROM USERS WHERE USERNAME = ?", 0, null, null, name);
		// The first PASSWORD row is used, and null means no such user.
		return pwd.isEmpty() ? null : new ArcGISSecurityUser(name, pwd.get(0));
	}

	public List<ArcGISSecurityUser> getAllUsers() throws ManagerException {
		return getAllUsers(0, null, null);
	}

	public List<ArcGISSecurityUser> getAllUsers(int limit, String filter, String sortOrder) throws ManagerException {
		List<ArcGISSecurityUser> users = new ArrayList<ArcGISSecurityUser>();
		// Listed users carry a null password.
		for (String name : query("SELECT USERNAME FROM USERS", limit, filter, sortOrder)) users.add(new ArcGISSecurityUser(name, null));
		return users;
	}

	public void addRole(ArcGISSecurityRole role) throws ManagerException {
		if (getRole(role.getName()) != null) throw new ManagerException("Role " + role.getName() + " exists");
		update("INSERT INTO ROLES (ROLENAME) VALUES (?)", role.getName());
	}

	public void deleteRole(String name) throws ManagerException {
		update("DELETE FROM USER_ROLES WHERE ROLENAME = ?", name);
		update("DELETE FROM ROLES WHERE ROLENAME = ?", name);
	}

	public void modifyRole(ArcGISSecurityRole role) throws ManagerException {
		if (getRole(role.getName()) == null) throw new ManagerException("No role " + role.getName());
	}

	public ArcGISSecurityRole getRole(String name) throws ManagerException {
		return query("SELECT ROLENAME FROM ROLES WHERE ROLENAME = ?", 0, null, null, name).isEmpty() ? null : new ArcGISSecurityRole(name);
	}

	public List<ArcGISSecurityRole> getAllRoles() throws ManagerException {
		return getAllRoles(0, null, null);
	}

	public List<ArcGISSecurityRole> getAllRoles(int limit, String filter, String sortOrder) throws ManagerException {
		List<ArcGISSecurityRole> roles = new ArrayList<ArcGISSecurityRole>();
		for (String name : query("SELECT ROLENAME FROM ROLES", limit, filter, sortOrder)) roles.add(new ArcGISSecurityRole(name));
		return roles;
	}

	public List<ArcGISSecurityRole> getAllRolesForServices() throws ManagerException {
		return getAllRoles();
	}

	public List<ArcGISSecurityRole> getAllRolesForServices(int limit, String filter, String sortOrder) throws ManagerException {
		return getAllRoles(limit, filter, sortOrder);
	}

	public List<ArcGISSecurityRole> getAllRolesForApps() throws ManagerException {
		return getAllRoles();
	}

	public void addUsersToRole(String roleId, List<String> userIds) throws ManagerException {
		// The members are fetched once, and users already in the role are skipped.
		List<String> has = getUsersForRole(roleId);
		for (String u : userIds)
			if (!has.contains(u)) update("INSERT INTO USER_ROLES (USERNAME, ROLENAME) VALUES (?, ?)", u, roleId);
	}

	public void addRolesToUser(String userId, List<String> roleIds) throws ManagerException {
		// Each role costs one membership query plus one insert when the user is not yet in it.
		for (String r : roleIds) addUsersToRole(r, java.util.Collections.singletonList(userId));
	}

	public void deleteUsersFromRole(String roleId, List<String> userIds) throws ManagerException {
		for (String u : userIds) update("DELETE FROM USER_ROLES WHERE USERNAME = ? AND ROLENAME = ?", u, roleId);
	}

	public void deleteRolesFromUser(String userId, List<String> roleIds) throws ManagerException {
		for (String r : roleIds) update("DELETE FROM USER_ROLES WHERE USERNAME = ? AND ROLENAME = ?", userId, r);
	}

	public List<String> getUsersForRole(String roleId) throws ManagerException {
		return getUsersForRole(roleId, 0, null, null);
	}

	public List<String> getUsersForRole(String roleId, int limit, String filter, String sortOrder) throws ManagerException {
		return query("SELECT USERNAME FROM USER_ROLES WHERE ROLENAME = ?", limit, filter, sortOrder, roleId);
	}

	public List<String> getRolesForUser(String userId) throws ManagerException {
		return getRolesForUser(userId, 0, null, null);
	}

	public List<String> getRolesForUser(String userId, int limit, String filter, String sortOrder) throws ManagerException {
		return query("SELECT ROLENAME FROM USER_ROLES WHERE USERNAME = ?", limit, filter, sortOrder, userId);
	}

	public List<String> getAvailableRolesForUser(String userId, int limit, String filter, String sortOrder) throws ManagerException {
		// The limit is 0 here so that held roles are removed before trimming; limit 2 then gives
		// two roles the user lacks.
		List<String> all = query("SELECT ROLENAME FROM ROLES", 0, filter, sortOrder);
		all.removeAll(getRolesForUser(userId));
		return limit > 0 && all.size() > limit ? new ArrayList<String>(all.subList(0, limit)) : all;
	}

	public List<String> getAvailableUsersForRole(String roleId) throws ManagerException {
		return getAvailableUsersForRole(roleId, 0, null, null);
	}

	public List<String> getAvailableUsersForRole(String roleId, int limit, String filter, String sortOrder) throws ManagerException {
		List<String> all = query("SELECT USERNAME FROM USERS", 0, filter, sortOrder);
		all.removeAll(getUsersForRole(roleId));
		return limit > 0 && all.size() > limit ? new ArrayList<String>(all.subList(0, limit)) : all;
	}

	public void updateRoleListForUser(String userId, List<String> roleIds) throws ManagerException {
		// All of the user's memberships are deleted first, so afterwards the user holds only the
		// given roles.
		update("DELETE FROM USER_ROLES WHERE USERNAME = ?", userId);
		addRolesToUser(userId, roleIds);
	}

	public void updateUserListForRole(String roleId, List<String> userIds) throws ManagerException {
		update("DELETE FROM USER_ROLES WHERE ROLENAME = ?", roleId);
		addUsersToRole(roleId, userIds);
	}

	public StoreType getUserStoreType() throws ManagerException {
		return typeOf(properties.getProperty("UserStore"));
	}

	public StoreType getRoleStoreType() throws ManagerException {
		String role = properties.getProperty("RoleStore");
		// Without a RoleStore setting, roles share the user store's type.
		return typeOf(role != null ? role : properties.getProperty("UserStore"));
	}

	private StoreType typeOf(String storeClass) {
		if (storeClass == null) return null;
		// Only the class name's ending is read: a name ending ".LDAPStore" gives LDAP.
		if (storeClass.endsWith(".ADStore")) return StoreType.AD;
		if (storeClass.endsWith(".LDAPStore")) return StoreType.LDAP;
		String url = properties.getProperty("DatabaseConnectionURL", "");
		// Any other store class is a database: Derby when the URL starts "jdbc:derby:", else
		// external, and a missing URL counts as "".
		return url.startsWith("jdbc:derby:") ? StoreType.DERBY : StoreType.EXTERNALDB;
	}
}
