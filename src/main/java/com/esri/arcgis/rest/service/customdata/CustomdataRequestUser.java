/*
 * Builds the CDFRequestUser identity given to a custom data provider, choosing the path by
 * security provider. For "standalone", a token is validated with the site's admin token manager,
 * and an anonymous user is returned when there is no token. For any other provider, the portal
 * client supplies the token's user info, and null is returned when there is no token. create wraps
 * the checked security and admin exceptions in RuntimeException.
 */
package com.esri.arcgis.rest.service.customdata;

import com.esri.arcgis.customdata.rest.CDFRequestUser;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.util.RUtil;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomdataRequestUser {
	public static CDFRequestUser create(String securityProvider, ArcGISPortal portalClient, String token,
			String referrer, String[] userRoles) {
		try {
			return fetch(securityProvider, token, referrer, userRoles, portalClient);
		} catch (AGSSecurityException | AdminException | InvalidTokenException e) {
			// The cause is kept inside the unchecked wrapper, so callers only deal with
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private static CDFRequestUser fetch(String securityProvider, String token, String referrer, String[] userRoles,
			ArcGISPortal portalClient) throws AGSSecurityException, AdminException, InvalidTokenException {
		// Objects.equals handles null, so a null provider takes the portal path.
		if (Objects.equals(securityProvider, "standalone")) {
			return makeStandaloneUser(token, referrer, userRoles);
		}
		if (StringUtil.isEmpty(token)) {
			// Without a token on the portal path there is no user at all, unlike standalone, which
			// returns an anonymous user.
			return null;
		}
		return makePortalUser(portalClient, token, referrer);
	}

	private static CDFRequestUser makeStandaloneUser(String token, String referrer, String[] userRoles)
			throws AdminException, InvalidTokenException, AGSSecurityException {
		if (StringUtil.isEmpty(token)) {
			CDFRequestUser.Builder builder = new CDFRequestUser.Builder();
			// The anonymous user gets only the "Anonymous" server role, with no username or
			// privileges.
			JSONArray userRolesArray = new JSONArray("[\"Anonymous\"]");
			builder.serverUserRoles(userRolesArray);
			return builder.build();
		}
		RequestParams params = new RequestParams();
		params.setReferer(referrer);
		// The referrer goes into RequestParams for validation, and a rejected token surfaces as
		// one of the declared exceptions.
		TokenParams decodedToken = SiteManager.getInstance().getAdminTokenManager().validateToken(token, params);
		CDFRequestUser.Builder builder = new CDFRequestUser.Builder();
		builder.username(decodedToken.getUsername());
		// Every validated standalone user gets this single fixed privilege, whatever their roles.
		builder.privileges(new JSONArray("[\"features:user:edit\"]"));
		// Server roles are set only for a non-empty array, so an empty or null roles array leaves
		// them unset.
		if ((userRoles != null) && (userRoles.length > 0)) {
			// Each role is added to the JSON array as a string.
			JSONArray userRolesArray = new JSONArray(Arrays.asList(userRoles));
			builder.serverUserRoles(userRolesArray);
		}
		return builder.build();
	}

	private static CDFRequestUser makePortalUser(ArcGISPortal portalClient, String token, String referrer)
			throws AGSSecurityException {
		JSONObject userInfo = RUtil.convertArcgisJSONToOrgJSON(portalClient.getUserInfo(token, referrer));
		// Empty user info gives a user with no fields set rather than null.
		if (userInfo.isEmpty()) {
			return new CDFRequestUser.Builder().build();
		}
		// optString turns missing keys into empty strings, so absent username, id, orgId or role
		// become "".
		CDFRequestUser.Builder builder = new CDFRequestUser.Builder().username(userInfo.optString("username"))
				.id(userInfo.optString("id")).orgId(userInfo.optString("orgId")).role(userInfo.optString("role"));
		JSONArray privileges = userInfo.optJSONArray("privileges");
		if (privileges != null) {
			builder.privileges(privileges);
		}
		// roleId is set only when the key is present, so a missing roleId stays unset instead of
		// becoming "".
		if (userInfo.opt("roleId") != null) {
			builder.roleId(userInfo.optString("roleId"));
		}
		return builder.build();
	}
}
