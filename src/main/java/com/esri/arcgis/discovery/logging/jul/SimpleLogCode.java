/*
 * Turns a raw log string of the form code$key, optionally followed by @user, into a numeric log
 * code, a resource-bundle key and a user name. It substitutes a default code and key whenever the
 * string is empty or cannot be parsed. The localized text is looked up in the shared message
 * bundle only when message() is first called, and is then formatted with the stored parameters.
 */
package com.esri.arcgis.discovery.logging.jul;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * An minimalist implementation of {@linkplain LogCode}
 * 
 */
@SuppressWarnings("nls")
public class SimpleLogCode implements LogCode {

	private static ResourceBundle messageBundle = ResourceBundle.getBundle("com.esri.arcgis.rest.messages");

	private String messageKey;
	private int logCode;
	private Object[] params;
	private String message;
	private String userName;

	/**
	 * Constructor for SimpleLogCode
	 * @param message The log message
	 * @param params The parameters associated with the log message
	 */
	public SimpleLogCode(String message, Object... params) {

		boolean isLogSet = false;

		params(params);

		if (!ClientUtil.isEmptyString(message)) {
			int dollarIndex = message.indexOf("$");
			int atIndex = message.indexOf("@");

			// A numeric prefix before the dollar is required: 9026$ERROR_INIT_SITE yields code
			// 9026 and key ERROR_INIT_SITE, while a dollar at index 0 or a non-numeric prefix
			// leaves isLogSet false so the defaults below apply.
			if (dollarIndex > 0) {
				try {
					logCode = Integer.parseInt(message.substring(0, dollarIndex));

					if (atIndex > 0) {
						if (dollarIndex < atIndex) {
							// For 12$KEY@admin the key is KEY and the user name is admin.
							messageKey = message.substring(dollarIndex + 1, atIndex);
							userName = message.substring(atIndex + 1);
						} else {
							messageKey = message.substring(dollarIndex + 1);
							userName = message.substring(atIndex + 1, dollarIndex);
						}
					} else
						messageKey = message.substring(dollarIndex + 1);

					isLogSet = true;
				} catch (Exception ignore) {
				}
			}
		}

		if (!isLogSet) {
			logCode = 9000;
			messageKey = "INTERNAL_SERVER_ERROR";
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.logging.LogCode#value()
	 */
	public int value() {
		return logCode;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.logging.LogCode#toString()
	 */
	public String toString() {
		return messageKey;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.logging.LogCode#message()
	 */
	public String message() {
		// Formats once and caches the result; an unknown key makes getString throw
		// MissingResourceException.
		if (message == null) {
			String pattern = messageBundle.getString(messageKey);
			message = MessageFormat.format(pattern, params);
		}

		return message;
	}

	@Override
	public String username() {
		if (userName == null)
			return "";
		else
			return userName;
	}

	@Override
	public LogCode params(Object... params) {
		this.params = params;
		return this;
	}

}
