// Stand-in for the platform's manager contract (not in this repo): a manager is started on a config store and a site.
package com.esri.arcgis.carbon.admin;

import com.esri.arcgis.carbon.admin.store.ConfigStore;

public interface ResourceManager {
	void init(ConfigStore configStore, SiteManager siteManager);
}
