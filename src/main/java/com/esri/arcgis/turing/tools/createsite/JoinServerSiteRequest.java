/*
 * Holds what a join-site call needs, in one of two forms: a site URL with administrator
 * credentials, or the path to a configuration store connection file. The first constructor rejects
 * the same special characters in username and password as the create-site request. The second
 * constructor only checks that the path is an existing regular file and leaves username, password
 * and site URL null.
 */
package com.esri.arcgis.turing.tools.createsite;

import com.esri.arcgis.turing.tools.Messages;
import com.esri.arcgis.turing.tools.util.ValidationUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoinServerSiteRequest {

	private String username;
	private String password;

	private String siteUrl;
	private String configStoreConnectionFilePath;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public String getConfigStoreConnectionFilePath() {
		return configStoreConnectionFilePath;
	}

	public JoinServerSiteRequest(String siteUrl, String username, String password) {
		if (hasInValidSpecialChars(username)) {
			throw new RuntimeException(Messages.CONTAIN_INVALID_CHARACTERS.getMessage("Username"));
		}
		if (hasInValidSpecialChars(password)) {
			throw new RuntimeException(Messages.CONTAIN_INVALID_CHARACTERS.getMessage("Password"));
		}
		this.username = username;
		this.password = password;
		this.siteUrl = siteUrl;
	}

	/**
	 * Throws before the field is set if the path is empty, does not exist or is a directory.
	 */
	public JoinServerSiteRequest(String configStoreConnectionFilePath) throws Exception {

		// validate whether the file is valid
		ValidationUtil.validateFile(configStoreConnectionFilePath);

		this.configStoreConnectionFilePath = configStoreConnectionFilePath;
	}
	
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
