/*
 * Holds the administrator credentials and three site paths for a create-site call, built either
 * from direct arguments or from a properties file. Both constructors reject a username or password
 * that contains a quote, backslash, asterisk, question mark, angle bracket, colon, pipe, slash,
 * plus or any whitespace, and they throw before any field is set. The file-based constructor reads
 * the password through PropertyUtil.getDecryptedProperty, which may rewrite that file with an
 * encrypted password. Fields are set only in the constructors and are read through the getters.
 */
package com.esri.arcgis.turing.tools.createsite;

import com.esri.arcgis.turing.tools.Messages;
import com.esri.arcgis.turing.tools.util.PropertyUtil;
import com.esri.arcgis.turing.tools.util.ValidationUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateServerSiteRequest {
	// create site properties
	private static final String SERVER_ADMIN_USERNAME = "SERVER_ADMIN_USERNAME";
	private static final String SERVER_ADMIN_PASSWORD = "SERVER_ADMIN_PASSWORD";
	private static final String SERVER_ADMIN_PASSWORD_ENCRYPTED = "SERVER_ADMIN_PASSWORD_ENCRYPTED";
	private static final String SERVER_DIRECTORIES_PATH = "SERVER_DIRECTORIES_PATH";
	private static final String SERVER_CONFIGSTORE_PATH = "SERVER_CONFIGSTORE_PATH";
	private static final String SERVER_WORKSPACE_PATH = "SERVER_WORKSPACE_PATH";

	private String username;
	private String password;
	private String serverDir;
	private String configStore;
	private String workspace;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getServerDir() {
		return serverDir;
	}

	public String getConfigStore() {
		return configStore;
	}

	public String getWorkspace() {
		return workspace;
	}

	public CreateServerSiteRequest(String username, String password, String serverDir, String configStore,
			String workspace) {
		if (hasInValidSpecialChars(username)) {
			throw new RuntimeException(Messages.CONTAIN_INVALID_CHARACTERS.getMessage("Username"));
		}
		if (hasInValidSpecialChars(password)) {
			throw new RuntimeException(Messages.CONTAIN_INVALID_CHARACTERS.getMessage("Password"));
		}

		this.username = username;
		this.password = password;
		this.serverDir = serverDir;
		this.configStore = configStore;
		this.workspace = workspace;
	}

	/**
	 * Username and password are read as required keys, so a missing or empty value throws. The
	 * three path keys are optional and come back null when absent.
	 */
	public CreateServerSiteRequest(String propertiesFile) throws Exception {
		// validate whether the file is valid
		ValidationUtil.validateFile(propertiesFile);

		String username = PropertyUtil.getProperty(propertiesFile, SERVER_ADMIN_USERNAME, true);
		if (hasInValidSpecialChars(username)) {
			throw new RuntimeException(Messages.CONTAIN_INVALID_CHARACTERS.getMessage("Username"));
		}
		// Returns the plain password whether the file stored it encrypted or not. A plain password
		// is encrypted and written back to the file, along with the flag key set to true.
		String password = PropertyUtil.getDecryptedProperty(propertiesFile, SERVER_ADMIN_PASSWORD,
				SERVER_ADMIN_PASSWORD_ENCRYPTED, true);
		if (hasInValidSpecialChars(password)) {
			throw new RuntimeException(Messages.CONTAIN_INVALID_CHARACTERS.getMessage("Password"));
		}

		String serverDir = PropertyUtil.getProperty(propertiesFile, SERVER_DIRECTORIES_PATH, false);
		String configStore = PropertyUtil.getProperty(propertiesFile, SERVER_CONFIGSTORE_PATH, false);
		String workspace = PropertyUtil.getProperty(propertiesFile, SERVER_WORKSPACE_PATH, false);

		this.username = username;
		this.password = password;
		this.serverDir = serverDir;
		this.configStore = configStore;
		this.workspace = workspace;
	}
	
	/**
	 * True when any single character from the class appears anywhere in the string. For example,
	 * "site admin" matches on the space and "a+b" matches on the plus. The pattern is compiled
	 * again on each call.
	 */
	private boolean hasInValidSpecialChars(String str) {

        final String regex = "([\"\\\\*?<>\\:|\\/\\s+])";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }

}
