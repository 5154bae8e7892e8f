package com.esri.arcgis.manager.security.mbeans;

import com.esri.arcgis.manager.ManagerException;

import java.util.List;

public interface PermissionStoreMBean {

    /**
     * This method is used to allow permission for a principal on the specified resource
     *
     * @param resourceName The resource for which permissions should be enabled
     * @param principalName The name of the principal for which permissions should be added
     * @param permissionName The name of the permission that needs to specified
     * @throws ManagerException
     */
    public void allowPermission(String resourceName, String principalName, String permissionName) throws ManagerException;

    /**
     * This method is used to deny permission for a principal on the specified resource
     *
     * @param resourceName The resource for which permissions should be denied
     * @param principalName The name of the principal for which permissions should be denied
     * @param permissionName The name of the permission that needs to specified
     * @throws ManagerException
     */
    public void denyPermission(String resourceName, String principalName, String permissionName) throws ManagerException;

    /**
     * Returns a list of principals available in the Security Store
     *
     * @return List of principals
     * @throws ManagerException
     */
    public List<String> getAllPrincipals() throws ManagerException;

    /**
     * This method is used to check if Security is enabled or not
     *
     * @throws ManagerException
     */
    public boolean isSecurityEnabled() throws ManagerException;

    /**
     * This method is used to set if security should be enabled/disabled or not
     *
     * @throws ManagerException
     */
    public void setIsSecurityEnabled(boolean value) throws ManagerException;

    /**
     * Given a resource name and permission name, this method will fetch all the users and roles that have the said permission on
     * the resource
     *
     * @throws ManagerException
     */
    public List<String> getPrincipalsWithPermissionOnResource(String resourceName, String permissionName) throws ManagerException;

    public boolean checkForDescendentsWithDifferentPermissions(String principalName, String resourceName, String permissionName)
        throws ManagerException;

    public int isSecurityEnabledOnResourse(String resourceName, String serviceType) throws ManagerException;

    /**
     * Given a resource name, this method cleans the permissions on the resource
     *
     * @throws ManagerException
     */
    public void cleanPermissions(String resourceName) throws ManagerException;

    /**
     * Same as cleanPermissions(String resourceName) but takes in an array of resources
     * @throws ManagerException
     */
    public void cleanPermissions(String[] resourceName) throws ManagerException;

    /**
     * Checks to see if any of the users/roles have overridden permissions on it's descendants.
     *
     * @param principalNames List of usernames/rolenames whose permissions on hierarchy needs to be checked
     * @throws ManagerException
     */
    public boolean isWarningMessageRequired(List<String> principalNames, String securedResourceName) throws ManagerException;

}
