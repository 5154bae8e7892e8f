// Stand-in for the portal user a knowledge graph request runs as (com.esri.kgs.core.rest.resources.PortalUserInfo, platform code not in this repository).
package com.esri.kgs.core.rest.resources;



import java.util.Set;

public class PortalUserInfo {
    private final boolean portal, adminOrOwner; private final String userName; private final Set<String> privileges;
    private PortalUserInfo(Builder b) { portal = b.portal; adminOrOwner = b.adminOrOwner; userName = b.userName; privileges = b.privileges; }
    public boolean isPortal() { return portal; }
    public boolean isAdminOrOwner() { return adminOrOwner; }
    public String getUserName() { return userName; }
    public Set<String> getPrivileges() { return privileges; }
    public static class Builder {
        private boolean portal, adminOrOwner; private String userName; private Set<String> privileges;
        public Builder withIsPortal(boolean v) { portal = v; return this; }
        public Builder withUserName(String v) { userName = v; return this; }
        public Builder withAdminOrOwner(boolean v) { adminOrOwner = v; return this; }
        public Builder withPrivileges(Set<String> v) { privileges = v; return this; }
        public PortalUserInfo build() { return new PortalUserInfo(this); }
    }
}
