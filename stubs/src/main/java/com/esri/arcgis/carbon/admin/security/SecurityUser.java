// Stand-in for the platform's requesting user (not in this repo): name, token, role and privileges.
package com.esri.arcgis.carbon.admin.security;

import java.util.HashSet;
import java.util.Set;

public class SecurityUser {
	private final String username;
	private final String token;
	private final String referer;
	private final String role;
	private final boolean psa;
	private final Set<String> privileges = new HashSet<>();

	public SecurityUser(String username, String token, String referer, String role, boolean psa) {
		this.username = username; this.token = token; this.referer = referer; this.role = role; this.psa = psa;
	}

	public String getUsername() { return username; }
	public String getToken() { return token; }
	public String getReferer() { return referer; }
	public String getRole() { return role; }
	public boolean isPSA() { return psa; }
	public boolean isHasAdminPrivileges() { return psa || "org_admin".equalsIgnoreCase(role) || "admin".equalsIgnoreCase(role); }
	public Set<String> getPrivileges() { return privileges; }
}
