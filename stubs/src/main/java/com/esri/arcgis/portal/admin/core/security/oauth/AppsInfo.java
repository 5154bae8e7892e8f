// Stand-in for the portal platform (com.esri.arcgis.portal), used by the portal beans (026): an OAuth app's info.
package com.esri.arcgis.portal.admin.core.security.oauth;

public class AppsInfo extends org.json.JSONObject {
}
