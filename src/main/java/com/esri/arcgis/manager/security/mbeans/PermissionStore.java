/*
 * Every call reads the properties file afresh, and every change writes the whole file back, so the
 * only state held between calls is the file's path. Each permission key joins resource, principal
 * and permission with "|", and the readers split keys and skip any key that does not have exactly
 * three parts, such as the security switch. One resource lies below another when its name starts
 * with the other's name plus "/" or ".". The lookups compare names exactly, with no inheritance
 * from parent resources.
 */
package com.esri.arcgis.manager.security.mbeans;

import com.esri.arcgis.manager.ManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Permissions of principals on resources (folders, folder/service names), kept in a properties file: one entry
 * "resource|principal|permission" = allow or deny, and the site's security switch. The file is the system property
 * {@value #FILE_PROPERTY}, else permissions.properties in the manager's base directory (or the current directory).
 */
public class PermissionStore implements PermissionStoreMBean {
	public static final String FILE_PROPERTY = "com.esri.arcgis.manager.permissions";
	private static final String SECURITY_ENABLED = "security.enabled";
	private static final String SEP = "|";
	/**
	 * Fixed when the store is built, so setting the system property later does not move an
	 * existing store.
	 */
	private final File file;

	public PermissionStore() {
		String path = System.getProperty(FILE_PROPERTY);
		// With neither property set, the file is ./permissions.properties.
		file = path != null ? new File(path) : new File(System.getProperty("com.esri.arcgis.manager.BASE_DIR", "."), "permissions.properties");
	}

	private Properties load() throws ManagerException {
		Properties p = new Properties();
		// A missing file reads as empty (no permissions and security off), and the first save
		// creates it.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				throw new ManagerException(e);
			}
		}
		return p;
	}

	private void save(Properties p) throws ManagerException {
		try (OutputStream out = new FileOutputStream(file)) {
			// Writes every entry and replaces the old file's whole content.
			p.store(out, null);
		} catch (IOException e) {
			throw new ManagerException(e);
		}
	}

	private void set(String resourceName, String principalName, String permissionName, String value) throws ManagerException {
		Properties p = load();
		// Setting a key again overwrites it, so allowing and then denying the same triple leaves
		// "deny".
		p.setProperty(resourceName + SEP + principalName + SEP + permissionName, value);
		save(p);
	}

	public void allowPermission(String resourceName, String principalName, String permissionName) throws ManagerException {
		set(resourceName, principalName, permissionName, "allow");
	}

	public void denyPermission(String resourceName, String principalName, String permissionName) throws ManagerException {
		set(resourceName, principalName, permissionName, "deny");
	}

	public List<String> getAllPrincipals() throws ManagerException {
		List<String> out = new ArrayList<String>();
		for (String key : load().stringPropertyNames()) {
			// The bar is escaped because split takes a regular expression, in which a bare "|"
			// means alternation.
			String[] k = key.split("\\|");
			// The contains check keeps each principal once, even when it holds several
			// permissions.
			if (k.length == 3 && !out.contains(k[1])) out.add(k[1]);
		}
		Collections.sort(out);
		return out;
	}

	public boolean isSecurityEnabled() throws ManagerException {
		// A missing switch, or any text but "true" in any case, reads as false.
		return Boolean.parseBoolean(load().getProperty(SECURITY_ENABLED));
	}

	public void setIsSecurityEnabled(boolean value) throws ManagerException {
		Properties p = load();
		p.setProperty(SECURITY_ENABLED, String.valueOf(value));
		save(p);
	}

	public List<String> getPrincipalsWithPermissionOnResource(String resourceName, String permissionName) throws ManagerException {
		Properties p = load();
		List<String> out = new ArrayList<String>();
		for (String key : p.stringPropertyNames()) {
			String[] k = key.split("\\|");
			// Only "allow" entries count, so denied principals and principals with no entry are
			// both left out.
			if (k.length == 3 && k[0].equals(resourceName) && k[2].equals(permissionName) && "allow".equals(p.getProperty(key))) out.add(k[1]);
		}
		Collections.sort(out);
		return out;
	}

	/** True when a resource below resourceName gives the principal the permission otherwise than resourceName does. */
	public boolean checkForDescendentsWithDifferentPermissions(String principalName, String resourceName, String permissionName)
			throws ManagerException {
		Properties p = load();
		// When the resource has no entry of its own, own is null, so any descendant entry for the
		// principal counts as different.
		String own = p.getProperty(resourceName + SEP + principalName + SEP + permissionName);
		for (String key : p.stringPropertyNames()) {
			String[] k = key.split("\\|");
			if (k.length == 3 && isBelow(k[0], resourceName) && k[1].equals(principalName) && k[2].equals(permissionName)
					&& !p.getProperty(key).equals(own)) return true;
		}
		return false;
	}

	private static boolean isBelow(String resource, String parent) {
		// With parent "folder", "folder/map" and "folder.x" are below it, but "folder" itself and
		// "folders/map" are not.
		return resource.startsWith(parent + "/") || resource.startsWith(parent + ".");
	}

	/** 1 when a permission is set on the resource itself, 0 when none is (the resource is open). */
	public int isSecurityEnabledOnResourse(String resourceName, String serviceType) throws ManagerException {
		// With "folder/map" and "MapServer", the name is "folder/map.MapServer"; matching name
		// plus "|" finds only that exact resource, not its descendants.
		String name = serviceType == null || serviceType.length() == 0 ? resourceName : resourceName + "." + serviceType;
		for (String key : load().stringPropertyNames())
			if (key.startsWith(name + SEP)) return 1;
		return 0;
	}

	public void cleanPermissions(String resourceName) throws ManagerException {
		cleanPermissions(new String[] { resourceName });
	}

	public void cleanPermissions(String[] resourceName) throws ManagerException {
		Properties p = load();
		// Only keys of exactly the named resources go; entries below them stay. Removing while
		// looping is allowed because stringPropertyNames returns a set that is not backed by the
		// properties.
		for (String r : resourceName)
			for (String key : p.stringPropertyNames())
				if (key.startsWith(r + SEP)) p.remove(key);
		// One save covers all the named resources.
		save(p);
	}

	/**
	 * Any entry, allow or deny, for a listed principal on a resource below the secured one gives
	 * true; an entry on the secured resource itself does not count.
	 */
	public boolean isWarningMessageRequired(List<String> principalNames, String securedResourceName) throws ManagerException {
		Properties p = load();
		for (String key : p.stringPropertyNames()) {
			String[] k = key.split("\\|");
			if (k.length == 3 && isBelow(k[0], securedResourceName) && principalNames.contains(k[1])) return true;
		}
		return false;
	}
}
