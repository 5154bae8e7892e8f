/*
 * Serves the REST login page and processes its submission. On a federated server it checks a
 * portal token; otherwise it decrypts and validates a username and password. login publishes the
 * RSA public key and federation details as request attributes for the login.jsp view, then runs an
 * OperationTemplate whose hooks share the outcome through the login.token request attribute:
 * doOperation sets it only on success, and handleResponse reads it. On success handleResponse
 * stores the token in an HttpOnly cookie and redirects to a same-host URL; otherwise it forwards
 * back to the login view with an error message.
 */
package com.esri.discovery.app.security;

import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.discovery.DiscoverySecurity;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of RHandler.
 * 
 */
@SuppressWarnings("nls")
public class LoginHandler implements RHandler {

	/**
	 * Request attribute names under which the login view receives the RSA public exponent and
	 * modulus.
	 */
	public static final String PUBLIC_KEY = "PUBLIC_KEY";
	public static final String MODULUS = "MODULUS";

	/* (non-Javadoc)
	 * 
	 * @see com.esri.rf.RHandler#service(com.esri.rf.RRequest) */
	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		login(rreq);
	}

	private void login(final RRequest rreq) throws IOException, ServletException {
		RUtil.logger().finest("In login");

		final RView view = RView.newInstance(RView.appFilePath("/security/login.jsp"), "ArcGIS Server REST API Login");

		final DiscoverySecurity securityContext = SecurityContext.getSecurityContext();

		// When no RSACrypto is configured, these attributes are simply not set.
		final RSACrypto rsaCrypto = securityContext.getRSACrypto();
		if (rsaCrypto != null) {
			rreq.set(PUBLIC_KEY, rsaCrypto.getPublicE());
			rreq.set(MODULUS, rsaCrypto.getModulus());
		}

		// Federation is decided here from the authentication mode, and the final local lets the
		// anonymous template below read it.
		final boolean isFederatedServer = securityContext.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN;
		rreq.set("isFederatedServer", isFederatedServer);
		if (isFederatedServer) {
			UserStore userStore = securityContext.getUserStore();

			if (userStore instanceof ArcGISPortalIdentityStore) {
				ArcGISPortalIdentityStore identityStore = (ArcGISPortalIdentityStore) userStore;
				rreq.set("owningSystemUrl", identityStore.getOwningSystemUrl());
			}
		}

		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML);

		new OperationTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return null;
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				final String username = params.optString("username");
				String password = params.optString("password");
				try {

					if (isFederatedServer) {
						final String token = params.optString("token");
						String referer = params.optString("referer");
						// A referer sent as a parameter wins over the HTTP Referer header.
						if (RUtil.isEmptyString(referer)) {
							referer = rreq.getRequest().getHeader("referer");
						}
						final ArcGISPortal portal = ArcGISPortal.getArcGISPortal(securityContext.getSecurityConfig());
						// The result is not used and the call serves as the token check; any
						// exception it throws skips setting login.token, so the login is reported
						// as invalid.
						portal.getUserInfo(token, referer);

						// We just use the token.
						rreq.set("login.token", token);
					} else {

						// The submitted password is expected in RSA-encrypted form and is
						// decrypted with the same key pair whose public part was published above.
						try {
							// decrypt the password
							password = rsaCrypto.decrypt(password);
						} catch (Exception e) {
							throw new HttpException(500, "Unable to decrypt password");
						}

						final TokenParams tokenParams = new TokenParams();
						tokenParams.setUsername(username);
						tokenParams.setPassword(password);

						// A token is generated only for a validated user; a rejected user leaves
						// login.token unset without raising an error.
						final boolean isValidUser = securityContext.validateUser(username, password);
						if (isValidUser) {

							// generate token
							final String token = securityContext.generateToken(tokenParams);

							rreq.set("login.token", token);
						}
					}
				} catch (Exception e) {
					// Every failure in either branch ends here, is logged at FINEST only, and
					// leaves login.token unset.
					RUtil.logger().log(Level.FINEST, "Invalid credentials", e);
				}

				// No AGSResponse is produced; the result travels only through the login.token
				// request attribute.
				return null;
			}

			@Override
			protected void paramsCheck(JSONObject params) {
				// Missing fields are added as error messages on the request rather than thrown.
				if (isFederatedServer) {
					if (!params.has("token")) {
						rreq.addErrorMessage("token required.");
					}
				} else {
					if (!params.has("username") || !params.has("password")) {
						rreq.addErrorMessage("username | password required.");
					}
				}
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				final String token = (String) rreq.get("login.token");
				// Without a redirect parameter, the user is sent to the absolute services URL of
				// this server.
				String redirect = RUtil.isEmptyString(rreq.param("redirect")) ? RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.services(rreq)
						: rreq.param("redirect");

				// if redirect url host name is not the same as the request
				// host name, don't redirect
				String baseURL = RUtil.absoluteBaseUrl(rreq);
				// Takes the host name from the true variant of getHostNameFromURL when it returns
				// one, otherwise from the false variant; isSameHost accepts it either with or
				// without a port.
				String hostName = RUtil.getHostNameFromURL(baseURL, true) == null ? RUtil.getHostNameFromURL(baseURL, false) : RUtil
						.getHostNameFromURL(baseURL, true);

				// Redirects to another host, to relative paths or to non-http schemes are refused
				// with 400 before any cookie is set.
				if (redirect != null && !isSameHost(redirect, hostName)) {
					throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Invalid redirect param");
				}

				if (token != null) {
					Cookie cookie = null;

					cookie = new Cookie(SecurityConstants.TOKEN_COOKIE_NAME, token);
					// Scoping the cookie to the base URL path limits where the browser sends the
					// token.
					cookie.setPath(RUtil.baseUrl(rreq));

					int sTimeout = 3600;
					try {
						String shortTimeout = ConfigStoreFactory.getConfigStore().getTokenManagerConfig().getProperty("shortTimeout");
						// shortTimeout is in minutes: "30" gives 1800 seconds and an empty value
						// gives 60 minutes, or 3600 seconds; an unparsable value or a config store
						// failure keeps the 3600 default.
						sTimeout = (RUtil.isEmptyString(shortTimeout) ? 60 : Integer.parseInt(shortTimeout)) * 60;
					} catch (Exception ignore) {
					}

					cookie.setMaxAge(sTimeout);

					cookie.setHttpOnly(true);

					rreq.getResponse().addCookie(cookie);

					rreq.getResponse().sendRedirect(redirect);
				} else {
					// Both the attribute and the error message are set before forwarding, so the
					// re-rendered login page can show the failure.
					rreq.set("error", "invalid login");

					if (isFederatedServer) {
						rreq.addErrorMessage("Invalid token");
					} else {
						rreq.addErrorMessage("Invalid Username or Password");
					}

					final RView view = RView.newInstance(RView.appFilePath("/security/login.jsp"), "ArcGIS Server REST API Login");
					rreq.forward(view);
				}
			}
		}.execute();
	}

	private static boolean isSameHost(String url, String hostName) {
		if (hostName == null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if (scheme == null || host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return false;
			}
			if (host.equalsIgnoreCase(hostName)) {
				return true;
			}
			return uri.getPort() != -1 && (host + ":" + uri.getPort()).equalsIgnoreCase(hostName);
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
