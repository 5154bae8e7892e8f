/*
 * Builds the DiscoverySecurity object that the REST handlers use, and keeps it in the shared cache
 * under a fixed key. If a user store, role store or token manager fails to be created, it is left
 * null and the reInitialize flag is set. Every later call then clears the cache entry and builds
 * the object again. Any exception while building is wrapped in a DiscoveryException. An
 * InvalidSiteException anywhere in the cause chain gets a site-initialization code, and any other
 * failure gets an internal-error code.
 */
package com.esri.arcgis.rest.handler.root.security;

import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.jul.SimpleLogCode;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.rest.framework.DiscoveryFactory;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.server.cache.Cache;
import com.esri.arcgis.rest.server.cache.CacheFactory;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.service.DiscoveryException;
import com.esri.arcgis.rest.service.DiscoverySecurity;

import java.util.concurrent.Callable;
import java.util.logging.Level;

public class SecurityContext 
{
  /**
   * Only this class sets the flag, and only to true, so after one store failure every later call
   * rebuilds the context.
   */
  private static boolean reInitialize = false;
  private static final String DISCOVERY_SECURITY_CONTEXT_KEY = "com.esri.arcgis.rest.handler.root.security.DiscoverySecurity";

	public static DiscoverySecurity getSecurityContext()
	{
	  try {
	    if (reInitialize) {
	      // A store failed to initialize earlier; drop the cached context and rebuild it
	      Cache cache = CacheFactory.getCache();
	      // Clearing the key first makes passThruCache run the builder again, because the cached
	      // entry no longer exists.
	      cache.clear(DISCOVERY_SECURITY_CONTEXT_KEY);
	    }
	    DiscoverySecurity securityContext = ClientUtil.passThruCache(DISCOVERY_SECURITY_CONTEXT_KEY, 
	        new Callable<DiscoverySecurity>(){
	      public DiscoverySecurity call() throws Exception {
	        DiscoverySecurity.Builder builder = new DiscoverySecurity.Builder();
	        // Use the config store's RSA crypto object, falling back
	        // to a newly created one if it cannot be read.
	        RSACrypto rsaCrypto = new RSACrypto(System.currentTimeMillis());
	        boolean federatedServer = false;
      try {
        rsaCrypto = SiteManager.getInstance().getConfigStore().getRSACryptoInstance();
        // Both reads share one try, so if the RSA read throws, the federated status also stays
        // false.
        federatedServer = DiscoveryFactory.getConnector().getAdminClient().isFederatedServer();
      } catch(Exception e1) {
        // keep the fallback crypto object
        RUtil.logger().log(Level.WARNING,
            "Could not read the RSA key or federated status; using fallback values.", e1);
      }
      UserStore userStore = null;
      try {
        userStore = SecurityFactory.newUserStore();
      } catch (Exception e2) {
        // The store stays null in the built context; the flag makes the next call try again.
        reInitialize = true;
      }
      RoleStore roleStore = null;
      try {
        roleStore = SecurityFactory.newRoleStore();
      } catch (Exception e2) {
        reInitialize = true;
      }
      TokenManager tm = null;
      try {
        tm = SecurityFactory.newTokenManager();
      } catch (Exception e2) {
        reInitialize = true;
      }
	        // These getters sit outside the inner try blocks, so a failure here propagates to the
	        // outer catch and nothing is cached.
	        builder.setSecurityConfig(SecurityFactory.getSecurityConfig())
	                .setUserStore(userStore)
	                .setRoleStore(roleStore)
              .setTokenManager(tm)
	                .setAdminTokenManager(SiteManager.getInstance().getAdminTokenManager())
	                .setAdminSiteSecurityManager(SiteManager.getInstance().getSecurityManager())
	                .setPermissionManager(SecurityFactory.newPermissionManager())
	                .setRSACrypto(rsaCrypto)
	                .setCryptoManager(SiteManager.getInstance().getCryptoManager())
	                .setAsFederatedServer(federatedServer);
	        return builder.build();
        }
      });
	    return securityContext;
		} catch (Exception e) {
			// The cause chain is searched, so an InvalidSiteException wrapped at any depth is
			// reported with the site-initialization code and logged only at FINEST.
			if (ExceptionUtil.contains(e, InvalidSiteException.class)){
        RUtil.logger().log(Level.FINEST, "9026$ERROR_INIT_SITE", e);
        throw new DiscoveryException(new SimpleLogCode("9026$ERROR_INIT_SITE").message(), e);
			}

      // Any other failure is logged at WARNING and reported with the internal-error code.
      RUtil.logger().log(Level.WARNING, "9000$INTERNAL_SERVER_ERROR", e);
      throw new DiscoveryException(new SimpleLogCode("9000$INTERNAL_SERVER_ERROR").message(), e);
		}
	}
}
