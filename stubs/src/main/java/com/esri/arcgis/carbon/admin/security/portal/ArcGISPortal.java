// Stand-in for the platform's client of a remote portal (not in this repo). The portal is a host that cannot run
// here: each call fails with its HTTP error unless the site's security configuration names a portal URL.
package com.esri.arcgis.carbon.admin.security.portal;

import com.esri.arcgis.carbon.admin.security.SecurityConfig;
import com.esri.arcgis.carbon.admin.util.HttpException;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class ArcGISPortal {
	private final String portalUrl;

	private ArcGISPortal(String portalUrl) { this.portalUrl = portalUrl; }

	public static ArcGISPortal getArcGISPortal(SecurityConfig config) {
		return new ArcGISPortal(config.getPortalProperties().optString("privatePortalUrl", null));
	}

	private HttpException unreachable() {
		return new HttpException(503, portalUrl == null ? "The server is not federated with a portal." : "The portal " + portalUrl + " cannot be reached.");
	}

	public JSONObject getItem(String itemId, String token, String referer) { throw unreachable(); }
	public File getItemFileData(String itemId, String token, String referer) { throw unreachable(); }
	public JSONObject updateItem(String itemId, JSONObject item, String token, String referer) { throw unreachable(); }
	public JSONObject updateItemFile(String itemId, InputStream data, String fileName, String token, String referer) { throw unreachable(); }
	public JSONObject getItemResources(String itemId, String token, String referer) { throw unreachable(); }
	public File getItemResource(String itemId, String resourceName, String token, String referer) { throw unreachable(); }
	public JSONObject addItemResources(String content, String itemId, String resourceName, String token, String referer) { throw unreachable(); }
	public JSONObject updateItemResources(String content, String itemId, String resourceName, String token, String referer) { throw unreachable(); }
}
