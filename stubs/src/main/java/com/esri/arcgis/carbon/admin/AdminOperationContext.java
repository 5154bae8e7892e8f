// Stand-in for the platform's per-request admin context (not in this repo).
package com.esri.arcgis.carbon.admin;

import com.esri.arcgis.carbon.admin.security.SecurityUser;

public class AdminOperationContext {
	private final SecurityUser user;

	public AdminOperationContext(SecurityUser user) { this.user = user; }

	public SecurityUser getSecurityUser() { return user; }

	public AccessInfo getAccessInfo() { return new AccessInfo(user.getUsername(), user.getToken(), user.getReferer()); }
}
