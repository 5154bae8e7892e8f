/*
 * Answers the JVM's HTTP authentication requests from credentials registered per endpoint URL.
 * addUserCredentials fills a concurrent map keyed by the URL string, and getPasswordAuthentication
 * looks up the requesting URL in it.
 */
package com.esri.arcgisws.runtime.auth;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Answers HTTP authentication requests with the credentials registered for the requesting endpoint. */
public class HttpAuthenticator extends Authenticator {

	/**
	 * A concurrent map, so credentials can be registered while requests are authenticating. A
	 * second registration for the same URL replaces the first.
	 */
	private final Map<String, UserCredentials> credentials = new ConcurrentHashMap<String, UserCredentials>();

	public void addUserCredentials(UserCredentials userCredentials) {
		// ConcurrentHashMap refuses null keys, so credentials without a URL are ignored.
		if (userCredentials.getUrl() != null) {
			credentials.put(userCredentials.getUrl(), userCredentials);
		}
	}

	public UserCredentials getUserCredentials(String url) {
		return (url == null) ? null : credentials.get(url);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// The lookup uses the full requesting URL as a string, so it must match the registered URL
		// exactly.
		String url = (getRequestingURL() == null) ? null : getRequestingURL().toString();
		UserCredentials c = getUserCredentials(url);
		if ((c == null) || (c.getUserName() == null)) {
			return null;
		}
		// A null password is sent as an empty one.
		String pwd = (c.getPassword() == null) ? "" : c.getPassword();
		return new PasswordAuthentication(c.getUserName(), pwd.toCharArray());
	}
}
