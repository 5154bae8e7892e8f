package com.esri.arcgis.manager.security.mbeans;

import com.esri.adf.security.store.ArcGISSecurityRole;
import com.esri.adf.security.store.ArcGISSecurityUser;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.security.util.StoreType;

import java.util.List;

public interface PrincipalStoreMBean {

    /**
     * This method is used to add a new user to the persistent store through
     * the JMX interface.
     *
     * @param user the
     *        {@link com.esri.adf.security.store.ArcGISSecurityUser}object to
     *        be added to persistent store.
     */
    public void addUser( ArcGISSecurityUser user ) throws ManagerException;

    /**
     * This method is used to delete a user from the persistent store through the JMX
     * interface.
     *
     * @param name the String representing the user to be deleted from
     *        persistent store
     */
    public void deleteUser( String name ) throws ManagerException;

    /**
     * This method is used to modify a user in the persistent store through the JMX
     * interface.
     *
     * @param user the
     *        {@link com.esri.adf.security.store.ArcGISSecurityUser}object to
     *        be updated in the persistent store.
     */
    public void modifyUser( ArcGISSecurityUser user ) throws ManagerException;

    /**
     * This method is used to retrieve a user from the persistent store through the JMX
     * interface.
     *
     * @param name the String representing the user to be retrieved from
     *        persistent store
     */
    public ArcGISSecurityUser getUser( String name ) throws ManagerException;

    /**
     * This method is used to retrieve all users from persistent store through
     * the JMX interface.
     *
     * @return a <code>java.util.List</code> of
     *         {@link ArcGISSecurityUser}objects retrieved from persistent
     *         store.
     */
    public List<ArcGISSecurityUser> getAllUsers() throws ManagerException;

    /**
     * This method is used to retrieve all users from persistent store through
     * the JMX interface based upon a filter condition.
     *
     * @param limit the amount of users to return from persistent store.
     * @param filter the filter condition to include all user name matches.
     * @param sortOrder the ascending or descending order to put the users in.
     *
     * @return a <code>java.util.List</code> of
     *         {@link ArcGISSecurityUser}objects retrieved from persistent
     *         store.
     */
    public List<ArcGISSecurityUser> getAllUsers( int limit, String filter, String sortOrder ) throws ManagerException;

    /**
     * This method is used to add a new role to the persistent store through the JMX
     * interface.
     *
     * @param role the
     *        {@link com.esri.adf.security.store.ArcGISSecurityRole}object to
     *        be added to persistent store.
     */
    public void addRole( ArcGISSecurityRole role ) throws ManagerException;

    /**
     * This method is used to delete a role from the persistent store through the JMX
     * interface.
     *
     * @param name the String representing the role to be deleted from
     *        persistent store
     */
    public void deleteRole( String name ) throws ManagerException;

    /**
     * This method is used to modify a role in the persistent store through the JMX
     * interface.
     *
     * @param role the
     *        {@link com.esri.adf.security.store.ArcGISSecurityRole}object to
     *        be updated in the persistent store.
     */
    public void modifyRole( ArcGISSecurityRole role ) throws ManagerException;

    /**
     * This method is used to retrieve a role from the persistent store through the JMX
     * interface.
     *
     * @param name the String representing the role to be retrieved from
     *        persistent store
     */
    public ArcGISSecurityRole getRole( String name ) throws ManagerException;

    /**
     * This method is used to retrieve all roles from persistent store through
     * the JMX interface.
     *
     * @return a <code>java.util.List</code> of
     *         {@link ArcGISSecurityRole}objects retrieved from persistent
     *         store.
     */
    public List<ArcGISSecurityRole> getAllRoles() throws ManagerException;

    /**
     * This method is used to retrieve all roles from persistent store through
     * the JMX interface based upon a filter condition.
     *
     * @param limit the amount of roles to return from persistent store.
     * @param filter the filter condition to include all role name matches.
     * @param sortOrder the ascending or descending order to put the roles in.
     *
     * @return a <code>java.util.List</code> of
     *         {@link ArcGISSecurityRole}objects retrieved from persistent
     *         store.
     */
    public List<ArcGISSecurityRole> getAllRoles( int limit, String filter, String sortOrder ) throws ManagerException;

    /**
     * This method is used to retrieve all roles for services from persistent store through
     * the JMX interface.
     *
     * @return a <code>java.util.List</code> of
     *         {@link ArcGISSecurityRole}objects retrieved from persistent
     *         store.
     */
    public List<ArcGISSecurityRole> getAllRolesForServices() throws ManagerException;

    /**
     * This method is used to retrieve all roles for services from persistent store through
     * the JMX interface based upon a filter condition.
     *
     * @param limit the amount of roles to return from persistent store.
     * @param filter the filter condition to include all role name matches.
     * @param sortOrder the ascending or descending order to put the roles in.
     *
     * @return a <code>java.util.List</code> of
     *         {@link ArcGISSecurityRole}objects retrieved from persistent
     *         store.
     */
    public List<ArcGISSecurityRole> getAllRolesForServices( int limit, String filter, String sortOrder ) throws ManagerException;

    /**
     * This method is used to retrieve all roles for applications from persistent store through
     * the JMX interface.
     *
     * @return a <code>java.util.List</code> of
     *         {@link ArcGISSecurityRole}objects retrieved from persistent
     *         store.
     */
    public List<ArcGISSecurityRole> getAllRolesForApps() throws ManagerException;

    /**
     * Add users to a role through member assignments through the JMX
     * interface.
     *
     * @param roleId the String representing the id of the role to associate
     *        members to.
     * @param userIds the <code>java.util.List</code> of user id's to be
     *        assigned to the role.
     */
    public void addUsersToRole( String roleId, List<String> userIds ) throws ManagerException;

    /**
     * Add roles to a user through membership assignments through JMX
     * interface.
     *
     * @param userId the String representing the id of the user to associate
     *        with roles.
     * @param roleIds the <code>java.util.List</code> of role id's to be
     *        assigned to the user.
     */
    public void addRolesToUser( String userId, List<String> roleIds ) throws ManagerException;

    /**
     * Delete users from a role through member assignments through the JMX
     * interface.
     *
     * @param roleId the String representing the id of the role to be deleted
     *        from users.
     * @param userIds the <code>java.util.List</code> of user id's to be
     *        deleted from the role.
     */
    public void deleteUsersFromRole( String roleId, List<String> userIds ) throws ManagerException;

    /**
     * Delete roles from a user through membership assignments through JMX
     * interface.
     *
     * @param userId the String representing the id of the user to have roles
     *        deleted.
     * @param roleIds the <code>java.util.List</code> of role id's to be
     *        deleted from the user.
     */
    public void deleteRolesFromUser( String userId, List<String> roleIds ) throws ManagerException;

    /**
     * Returns a list of users that are associated with a role.
     *
     * @param roleId the String representing the role id to filter users.
     *
     * @return the <code>java.util.List</code> of user id's that have the
     *         associated role.
     */
    public List<String> getUsersForRole( String roleId ) throws ManagerException;

    /**
     * Returns a list of users that are associated with a role.
     *
     * @param roleId the String representing the role id to filter users.
     * @param limit the amount of users to return from persistent store.
     * @param filter the filter condition to include all user name matches.
     * @param sortOrder the ascending or descending order to put the users in.
     *
     * @return the <code>java.util.List</code> of user id's that have the
     *         associated role.
     */
    public List<String> getUsersForRole( String roleId, int limit, String filter, String sortOrder ) throws ManagerException;

    /**
     * Returns a list of roles that are associated with a user.
     *
     * @param userId the String representing the user id to filter roles.
     *
     * @return the <code>java.util.List</code> of role id's that have the
     *         associated user.
     */
    public List<String> getRolesForUser( String userId ) throws ManagerException;

    /**
     * Returns a list of roles that are associated with a user.
     *
     * @param userId the String representing the user id to filter roles.
     * @param limit the amount of roles to return from persistent store.
     * @param filter the filter condition to include all role name matches.
     * @param sortOrder the ascending or descending order to put the roles in.
     *
     * @return the <code>java.util.List</code> of role id's that have the
     *         associated user.
     */
    public List<String> getRolesForUser( String userId, int limit, String filter, String sortOrder ) throws ManagerException;

    /**
     * Returns a list of roles that are available for a user to be associated
     * with.
     *
     * @param userId the String representing the user id to filter roles.
     * @param limit the amount of roles to return from persistent store.
     * @param filter the filter condition to include all role name matches.
     * @param sortOrder the ascending or descending order to put the roles in.
     *
     * @return the <code>java.util.List</code> of role id's that are available
     *         to be associated with the user.
     */
    public List<String> getAvailableRolesForUser( String userId, int limit, String filter, String sortOrder ) throws ManagerException;

    /**
     * Returns a list of users that are available for a role to be associated
     * with.
     *
     * @param roleId the String representing the role id to filter users.
     *
     * @return the <code>java.util.List</code> of user id's that are available
     *         to be associated with the role.
     */
    public List<String> getAvailableUsersForRole( String roleId ) throws ManagerException;

    /**
     * Returns a list of users that are available for a role to be associated
     * with.
     *
     * @param roleId the String representing the role id to filter users.
     * @param limit the amount of users to return from persistent store.
     * @param filter the filter condition to include all user name matches.
     * @param sortOrder the ascending or descending order to put the users in.
     *
     * @return the <code>java.util.List</code> of user id's that are available
     *         to be associated with the role.
     */
    public List<String> getAvailableUsersForRole( String roleId, int limit, String filter, String sortOrder ) throws ManagerException;

    /**
     * Updates the list of roles associated with a user through membership
     * assignments through JMX interface.
     *
     * @param userId the String representing the id of the user to associate
     *        with roles.
     * @param roleIds the <code>java.util.List</code> of role id's to be
     *        assigned to the user.
     */
    public void updateRoleListForUser( String userId, List<String> roleIds ) throws ManagerException;

    /**
     * Updates the list of users associated with a role through membership
     * assignments through JMX interface.
     *
     * @param roleId the String representing the id of the role to associate
     *        with users.
     * @param userIds the <code>java.util.List</code> of user id's to be
     *        assigned to the role.
     */
    public void updateUserListForRole( String roleId, List<String> userIds ) throws ManagerException;

    /**
     * This method is used to retrieve the user store type.
     *
     * @return the {@link StoreType}.
     */
    public StoreType getUserStoreType() throws ManagerException;

    /**
     * This method is used to retrieve the role store type.
     *
     * @return the {@link StoreType}.
     */
    public StoreType getRoleStoreType() throws ManagerException;

}
