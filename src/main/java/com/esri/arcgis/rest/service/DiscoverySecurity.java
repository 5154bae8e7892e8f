/*
 * Bundles the site's security collaborators, assembled once through the nested Builder, and uses
 * them to authenticate tokens and authorize role access for REST requests. Regular requests
 * validate a token with the token manager and then load the user's roles from the role store.
 * Admin requests validate with the admin token manager and require an ADMINISTER or PUBLISH
 * privilege from the site security manager. Authorization asks the permission manager about each
 * role in turn. Security and admin exceptions are rethrown as DiscoveryException with the cause
 * attached, and each collaborator a call reaches must have been set on the Builder beforehand.
 */
package com.esri.arcgis.rest.service;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.rest.server.UserRoles;

import java.util.ArrayList;
import java.util.List;

/**
 * The ArcGIS Discovery Security.
 */
public class DiscoverySecurity {

  /**
   * Null until set on the Builder; isSecurityEnabled refuses to answer without it.
   */
  private SecurityConfig securityConfig;
  private UserStore userStore;
  private RoleStore roleStore;

  private TokenManager tokenManager;
  /**
   * Kept apart from tokenManager; authenticateAdmin and generateAdminToken use only this manager,
   * while authenticate and generateToken use only the regular one.
   */
  private TokenManager adminTokenManager;
  private SiteSecurityManager adminSiteSecurityManager;
  private PermissionManager permissionManager;

  private Cryptographer crypto = null;
  /**
   * Stays false unless the Builder sets it.
   */
  private boolean federatedServer = false;
  private RSACrypto rsaCrypto = null;

  /**
   * Private, so instances come only from Builder, which writes the fields directly.
   */
  private DiscoverySecurity() {}

  public SecurityConfig getSecurityConfig() {
    return securityConfig;
  }

  public UserStore getUserStore() {
    return userStore;
  }

  public RoleStore getRoleStore() {
    return roleStore;
  }

  public TokenManager getTokenManager() {
    return tokenManager;
  }

  public TokenManager getAdminTokenManager() {
    return adminTokenManager;
  }

  public SiteSecurityManager getAdminSiteSecurityManager() {
    return adminSiteSecurityManager;
  }

  public PermissionManager getPermissionManager() {
    return permissionManager;
  }

  public Cryptographer getCryptographer() {
    return crypto;
  }

  public RSACrypto getRSACrypto() {
    return rsaCrypto;
  }

  
  /**
   * Each setter writes straight into the one DiscoverySecurity created in the constructor and
   * returns the builder for chaining. build hands back that same object, and a second build call
   * throws IllegalStateException.
   */
  public static final class Builder {
    private final DiscoverySecurity instance;

    private boolean built = false;

    public Builder() {
      instance = new DiscoverySecurity();
    }

    public Builder setSecurityConfig(SecurityConfig securityConfig) {
      instance.securityConfig = securityConfig;
      return this;
    }

    public Builder setUserStore(UserStore userStore) {
      instance.userStore = userStore;
      return this;
    }

    public Builder setRoleStore(RoleStore roleStore) {
      instance.roleStore = roleStore;
      return this;
    }

    public Builder setTokenManager(TokenManager tokenManager) {
      instance.tokenManager = tokenManager;
      return this;
    }

    public Builder setAdminTokenManager(TokenManager adminTokenManager) {
      instance.adminTokenManager = adminTokenManager;
      return this;
    }

    public Builder setAdminSiteSecurityManager(SiteSecurityManager adminSiteSecurityManager) {
      instance.adminSiteSecurityManager = adminSiteSecurityManager;
      return this;
    }

    public Builder setPermissionManager(PermissionManager permissionManager) {
      instance.permissionManager = permissionManager;
      return this;
    }

    public Builder setCryptoManager(Cryptographer crypto) {
      instance.crypto = crypto;
      return this;
    }

    public Builder setAsFederatedServer(boolean federatedServer) {
      instance.federatedServer = federatedServer;
      return this;
    }

    public Builder setRSACrypto(RSACrypto rsaCrypto) {
      instance.rsaCrypto = rsaCrypto;
      return this;
    }

    public DiscoverySecurity build() {
      checkBuilt();

      built = true;
      return instance;
    }

    private void checkBuilt() {
      if (built) {
        throw new IllegalStateException("Cannot modify object after it has already been built.");
      }
    }
  }

  public AuthenticationMode getAuthMode() {
    return getSecurityConfig().getAuthMode();
  }

  /**
   * Throws rather than assuming a default when no configuration was supplied.
   */
  public boolean isSecurityEnabled() {
    if (securityConfig == null) {
      throw new DiscoveryException("Invalid Security Configuration.");
    }
    
    return securityConfig.isSecurityEnabled();
  }

  /**
   * Lets the role store fill a fresh list and returns it as an array, which is empty if the store
   * adds nothing; an AGSSecurityException becomes DiscoveryException.
   */
  public String[] getUserRoles(String userName) {
    try {
      List<String> roles = new ArrayList<String>();
      getRoleStore().getRolesForUser(userName, roles, null, -1);
      return roles.toArray(new String[] {});
    } catch (AGSSecurityException e) {
      String msg = "Could not fetch a list of roles.";
      throw new DiscoveryException(msg, e);
    }
  }

  /**
   * Validates the token first and takes the user name from the resulting TokenParams, then
   * resolves roles for that name. Any exception in either step, including the DiscoveryException
   * thrown by getUserRoles, is rewrapped with the token-validation message.
   */
  public UserRoles authenticate(String token, RequestParams requestParameters) {
    UserRoles userRoles = null;

    try {
      TokenParams tokenParams = getTokenManager().validateToken(token, requestParameters);
      userRoles = new UserRoles();
      userRoles.setUserName(tokenParams.getUsername()).setRoles(getUserRoles(tokenParams.getUsername()));
    } catch (Exception e) {
      String msg = "Could not validate token.";
      throw new DiscoveryException(msg, e);
    }
    return userRoles;
  }

  public UserRoles authenticateAdmin(String token, RequestParams requestParameters) {
    UserRoles userRoles = null;

    try {
      // Admin tokens are checked by the admin token manager, not the regular one.
      TokenParams tokenParams = getAdminTokenManager().validateToken(token, requestParameters);
      Privilege privilege = getAdminSiteSecurityManager().computePrivilegeForUser(tokenParams.getUsername());
      // Only ADMINISTER and PUBLISH admit the user; the returned UserRoles carries the user name
      // but no roles.
      if (privilege == Privilege.ADMINISTER || privilege == Privilege.PUBLISH) {
        userRoles = new UserRoles();
        userRoles.setUserName(tokenParams.getUsername());
      } else {
        // This exception is caught by the handler below, so the caller sees the token-validation
        // message with this one as its cause.
        throw new DiscoveryException("Insufficient privileges to access REST Admin.");
      }
    } catch (Exception e) {
      String msg = "Could not validate token.";
      throw new DiscoveryException(msg, e);
    }
    return userRoles;
  }

  /**
   * A Resource built from the folder name alone has no service type, so authorize applies its
   * folder rule to it.
   */
  public boolean authorizeFolder(UserRoles userRoles, String folderName) {
    Resource resource = new Resource(folderName);
    return authorize(userRoles, resource, null);
  }

  public boolean authorizeService(UserRoles userRoles, String folderName, String serviceName, String serviceType) {
    Resource resource = new Resource(folderName, serviceName, serviceType);
    return authorize(userRoles, resource, null);
  }

  /**
   * Grants access as soon as any one role passes. The folder and service wrappers pass a null
   * operation name.
   */
  public boolean authorize(UserRoles userRoles, Resource resource, String operationName) {
    try {
      boolean isFolderAccess = (resource.getServiceType() == null);
      // A null UserRoles is treated as anonymous, and a single empty-string role is checked. An
      // empty roles array skips the loop and leaves authorized false.
      String roles[] = (userRoles != null) ? userRoles.getRoles() : new String[] { "" }; // Anonymous
      boolean authorized = false;
      for (String role : roles) {
        // A role passes if checkPermission allows it. For folder access only, it also passes if
        // hasChildrenWithOpposingPermissions reports true. The first passing role stops the loop.
        if (getPermissionManager().checkPermission(role, resource, operationName)
            || (isFolderAccess && getPermissionManager().hasChildrenWithOpposingPermissions(role, resource, operationName))) {
          authorized = true;
          break;
        }
      }
      return authorized;
    } catch (AGSSecurityException e) {
      String msg = "Could not authorize user roles.";
      throw new DiscoveryException(msg, e);
    }
  }

  /**
   * Delegates to the admin site security manager; an AdminException becomes DiscoveryException.
   */
  public boolean validateUser(String username, String password) {
    try {
      return getAdminSiteSecurityManager().validateUser(username, password);
    } catch (AdminException e) {
      String msg = "Could not validate user.";
      throw new DiscoveryException(msg, e);
    }
  }

  /**
   * Issues the token from the regular token manager, the same manager that authenticate validates
   * against.
   */
  public String generateToken(TokenParams tokenParams) {
    try {
      Token token = getTokenManager().generateToken(tokenParams);
      return token.getTokenString();
    } catch (AGSSecurityException e) {
      String msg = "Could not generate token.";
      throw new DiscoveryException(msg, e);
    }
  }

  /**
   * Validates the user of a browser login; the request is not needed by the site's user store.
   */
  public boolean validateUser(String username, String password, jakarta.servlet.http.HttpServletRequest request) {
    // The request argument is ignored, so the result is the same as the two-argument form.
    return validateUser(username, password);
  }

  /**
   * Whether the server is federated with a portal (set when the security context is built).
   */
  public boolean isFederatedServer() {
    return federatedServer;
  }

  /**
   * Same as generateToken, except that the admin token manager issues the token, and
   * authenticateAdmin validates against that manager.
   */
  public String generateAdminToken(TokenParams tokenParams) {
    try {
      Token token = getAdminTokenManager().generateToken(tokenParams);
      return token.getTokenString();
    } catch (AGSSecurityException e) {
      String msg = "Could not generate token.";
      throw new DiscoveryException(msg, e);
    }
  }

}
