/*
 * Groups static checks used by the command-line tools: file-path validation, an email format test,
 * and reading of JSON responses from site operations. The four response checks share one shape. A
 * response without a status key is logged and raises an exception. A response with a status is
 * judged by hasStatusSuccess, and the outcome is printed to standard output and returned. Three of
 * them also print the raw response first; isUpgradeSuccess does not.
 */
package com.esri.arcgis.turing.tools.util;

import com.esri.arcgis.turing.tools.Messages;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ValidationUtil {

	// the json response status
	private static final String STATUS = "status";
	private static final String SUCCESS = "success";
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

	private final static Log log = LogFactory.getLog(ValidationUtil.class);

	/**
	 * Validate whether the file is valid
	 * 
	 * @param filePath
	 * @throws RuntimeException
	 *             if the path is empty, does not exist or is not a file
	 */
	public static void validateFile(String filePath) throws Exception {
		// Checks run in this order: not empty, exists, is a regular file. A directory path
		// therefore fails only at the last step.
		if (filePath.isEmpty()) {
			throw new RuntimeException(Messages.FILE_EMPTY.getMessage());
		}

		File file = new File(filePath);
		if (!file.exists()) {
			throw new RuntimeException(Messages.FILE_NOT_EXISTS.getMessage(filePath));
		}

		if (!file.isFile()) {
			throw new RuntimeException(Messages.NOT_FILE.getMessage(filePath));
		}
	}

	/**
	 * To check for valid email, the email should match the Regex for email pattern.
	 * 
	 * @param email
	 * @return true if email matches the regex pattern.
	 */
	public static boolean isValidEmail(String email) {
		if(StringUtils.isEmpty(email)) {
			return false;
		}
		
		// A trailing dot is rejected before the pattern runs.
		if(email.endsWith(".")) {
			return false;
		}
		
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher emailMatcher = pattern.matcher(email);

		if (!emailMatcher.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * Throws only when the status key is missing. A status other than success returns false after
	 * the failure message is logged and printed.
	 */
	public static boolean isCreateSiteSuccess(JSONObject response, String siteName) throws Exception {
		System.out.println(response);
		if (!response.has("status")) {
			log.error(response.toString());
			throw new RuntimeException(Messages.CREATE_SITE_FAILURE.getMessage(siteName));
		} else {
			if (hasStatusSuccess(response)) {
				System.out.println(Messages.CREATE_SITE_SUCCESS.getMessage(siteName));
				System.out.println();
				return true;
			} else {
				log.info(Messages.CREATE_SITE_FAILURE.getMessage(siteName));
				System.out.println(Messages.CREATE_SITE_FAILURE.getMessage(siteName));
				System.out.println();
				return false;
			}
		}
	}

	public static boolean isJoinSiteSuccess(JSONObject response, String siteName) throws Exception {
		System.out.println(response);
		if (!response.has("status")) {
			log.error(response.toString());
			throw new RuntimeException(Messages.JOIN_SITE_FAILURE.getMessage(siteName));
		} else {
			if (hasStatusSuccess(response)) {
				System.out.println(Messages.JOIN_SITE_SUCCESS.getMessage(siteName));
				System.out.println();
				return true;
			} else {
				log.info(Messages.JOIN_SITE_FAILURE.getMessage(siteName));
				System.out.println(Messages.JOIN_SITE_FAILURE.getMessage(siteName));
				System.out.println();
				return false;
			}
		}
	}

	public static boolean isUpgradeSiteSuccess(JSONObject response, String siteName) throws Exception {
		System.out.println(response);
		if (!response.has("status")) {
			log.error(response.toString());
			throw new RuntimeException(Messages.UPGRADE_SITE_FAILURE.getMessage(siteName));
		} else {
			if (hasStatusSuccess(response)) {
				System.out.println(Messages.UPGRADE_SITE_SUCCESS.getMessage(siteName));
				System.out.println();
				return true;
			} else {
				log.info(Messages.UPGRADE_SITE_FAILURE.getMessage(siteName));
				System.out.println(Messages.UPGRADE_SITE_FAILURE.getMessage(siteName));
				System.out.println();
				return false;
			}
		}
	}
	
	/**
	 * Makes the same decision as isUpgradeSiteSuccess but does not echo the raw response first.
	 */
	public static boolean isUpgradeSuccess(JSONObject response, String siteName) throws Exception {
		if (!response.has("status")) {
			log.error(response.toString());
			throw new RuntimeException(Messages.UPGRADE_SITE_FAILURE.getMessage(siteName));
		} else {
			if (hasStatusSuccess(response)) {
				System.out.println(Messages.UPGRADE_SITE_SUCCESS.getMessage(siteName));
				System.out.println();
				return true;
			} else {
				log.info(Messages.UPGRADE_SITE_FAILURE.getMessage(siteName));
				System.out.println(Messages.UPGRADE_SITE_FAILURE.getMessage(siteName));
				System.out.println();
				return false;
			}
		}
	}
	
	/**
	 * Null or empty JSON gives false. A missing status becomes an empty string through optString
	 * and also gives false. {"status":"SUCCESS"} gives true because the comparison ignores case.
	 */
	public static boolean hasStatusSuccess(JSONObject json) {

		if (json != null && json.length() > 0) {
			String statusStr = json.optString(STATUS);
			if (StringUtils.equalsIgnoreCase(statusStr, SUCCESS)) {
				return true;
			}
		}

		return false;
	}

}
