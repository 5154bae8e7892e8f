/*
 * Supplies the DiscoverySecurity context, built by a Callable that ClientUtil.passThruCache
 * receives under a fixed key. The Callable assembles the context from the security factory, the
 * site manager and the site's RSA key and federation status. Any failure while obtaining it is
 * logged and rethrown as a DiscoveryException saying the site is not configured.
 */
package com.esri.discovery.app.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.DiscoveryException;
import com.esri.discovery.DiscoverySecurity;
import com.esri.discovery.app.DiscoveryFactory;
import com.esri.rf.util.RUtil;

import java.util.concurrent.Callable;
import java.util.logging.Level;

/**
 * DiscoverySecurity Contect.
 * 
 */
@SuppressWarnings("nls")
public class SecurityContext {

	/**
	 * Key under which passThruCache holds the built context.
	 */
	private static final String DISCOVERY_SECURITY_CONTEXT_KEY = "com.esri.discovery.app.security.DiscoverySecurity";

	public static DiscoverySecurity getSecurityContext() {
		try {
			DiscoverySecurity securityContext = (DiscoverySecurity) ClientUtil.passThruCache(DISCOVERY_SECURITY_CONTEXT_KEY,
					new Callable<DiscoverySecurity>() {
						public DiscoverySecurity call() throws Exception {
							final DiscoverySecurity.Builder builder = new DiscoverySecurity.Builder();

							// Fallback values used if the config store or the admin client fails:
							// a new RSACrypto seeded with the current time and a non-federated
							// flag; the warning below records that the fallback was used.
							RSACrypto rsaCrypto = new RSACrypto(System.currentTimeMillis());
							boolean federatedServer = false;
							try {
								rsaCrypto = SiteManager.getInstance().getConfigStore().getRSACryptoInstance();
								federatedServer = DiscoveryFactory.getConnector().getAdminClient().isFederatedServer();
							} catch (Exception ignore) {
								RUtil.logger().log(Level.WARNING,
										"Could not read the RSA key or federated status; using fallback values.", ignore);
							}

							// Only the RSA key and federation lookups are guarded above; an
							// exception from any of these factory calls escapes the callable and
							// is turned into a DiscoveryException below.
							builder.setSecurityConfig(SecurityFactory.getSecurityConfig()).setUserStore(SecurityFactory.newUserStore())
									.setRoleStore(SecurityFactory.newRoleStore()).setTokenManager(SecurityFactory.newTokenManager())
									.setAdminTokenManager(SiteManager.getInstance().getAdminTokenManager())
									.setAdminSiteSecurityManager(SiteManager.getInstance().getSecurityManager())
									.setPermissionManager(SecurityFactory.newPermissionManager()).setCryptographer(new Cryptographer())
									.setRSACrypto(rsaCrypto).setAsFederatedServer(federatedServer);

							return builder.build();
						}
					});

			return securityContext;
		} catch (Exception e) {
			// The message uses the code$key form that SimpleLogCode parses into code 9026 and key
			// ERROR_INIT_SITE.
			RUtil.logger().log(Level.WARNING, "9026$ERROR_INIT_SITE", e);
			throw new DiscoveryException(
					"ArcGIS Server Site is not configured. Check with your ArcGIS Server administrator for resolution; an ArcGIS Server site is created or machines are added to an existing site using ArcGIS Server Manager.", e);
		}
	}
}
