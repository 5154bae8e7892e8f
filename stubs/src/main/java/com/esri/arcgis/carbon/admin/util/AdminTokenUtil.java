// Stand-in for the platform's admin token helper (not in this repo): asks the site's token manager for a token.
package com.esri.arcgis.carbon.admin.util;

import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.store.ConfigStore;

public class AdminTokenUtil {
	public static String generateAdminToken(SiteManager.TokenManager tokenManager, ConfigStore configStore) {
		return tokenManager.generateToken(configStore.getInitialAdminUser().getUsername(), 60);
	}
}
