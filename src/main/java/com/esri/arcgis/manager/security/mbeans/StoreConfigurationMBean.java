package com.esri.arcgis.manager.security.mbeans;

import com.esri.adf.security.store.ADConnectParams;
import com.esri.adf.security.store.DBConnectParams;
import com.esri.adf.security.store.LDAPConnectParams;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.security.TokenServiceConfig;
import com.esri.arcgis.security.util.StoreType;

import java.util.Properties;

public interface StoreConfigurationMBean {

    /**
     * This method is used to setup Derby database server connection
     * properties.
     */
    public void setDerbyParameters( boolean newInstall ) throws ManagerException;

    /**
     * This method is used to setup Derby database server connection
     * properties.
     *
     * @param props the properties to use for params.
     */
    public Properties setDerbyParameters( boolean adminUser, Properties props ) throws ManagerException;

    /**
     * This method is used to setup database server connection properties.
     *
     * @param params the {@link com.esri.adf.security.store.DBConnectParams}.
     */
    public void setDBParameters( DBConnectParams params ) throws ManagerException;

    /**
     * This method is used to setup database server connection properties.
     *
     * @param params the {@link com.esri.adf.security.store.DBConnectParams}.
     * @param props the properties to use for params.
     */
    public Properties setDBParameters( DBConnectParams params, Properties props ) throws ManagerException;

    /**
     * This method is used to setup LDAP server connection properties.
     *
     * @param params the {@link com.esri.adf.security.store.LDAPConnectParams}.
     */
    public void setLDAPParameters( LDAPConnectParams params ) throws ManagerException;

    /**
     * This method is used to setup LDAP server connection properties.
     *
     * @param params the {@link com.esri.adf.security.store.LDAPConnectParams}.
     * @param props the properties to use for params.
     */
    public Properties setLDAPParameters( LDAPConnectParams params, Properties props ) throws ManagerException;

    /**
     * This method is used to setup active directory server connection
     * properties.
     *
     * @param params the {@link com.esri.adf.security.store.ADConnectParams}.
     */
    public void setADParameters( ADConnectParams params ) throws ManagerException;

    /**
     * This method is used to setup active directory server connection
     * properties.
     *
     * @param params the {@link com.esri.adf.security.store.ADConnectParams}.
     * @param props the properties to use for params.
     */
    public Properties setADParameters( ADConnectParams params, Properties props ) throws ManagerException;

    /**
     * This method is used to retrieve connection URL for the persistent database store.
     *
     * @param params the {@link com.esri.adf.security.store.DBConnectParams}.
     * @return the String representing the connection URL.
     */
    public String getDBURL( DBConnectParams params ) throws ManagerException;

    /**
     * This method is used to retrieve connection URL for the persistent LDAP role store.
     *
     * @param params the {@link com.esri.adf.security.store.LDAPConnectParams}.
     * @return the String representing the connection URL.
     */
    public String getLDAPURLForRole( LDAPConnectParams params ) throws ManagerException;

    /**
     * This method is used to retrieve connection URL for the persistent LDAP user store.
     *
     * @param params the {@link com.esri.adf.security.store.LDAPConnectParams}.
     * @return the String representing the connection URL.
     */
    public String getLDAPURLForUser( LDAPConnectParams params ) throws ManagerException;

    /**
     * This method is used to retrieve connection URL for the persistent AD user store.
     *
     * @param params the {@link com.esri.adf.security.store.ADConnectParams}.
     * @return the String representing the connection URL.
     */
    public String getADURLForUser( ADConnectParams params ) throws ManagerException;

    /**
     * This method is used to retrieve connection URL for the persistent AD role store.
     *
     * @param params the {@link com.esri.adf.security.store.ADConnectParams}.
     * @return the String representing the connection URL.
     */
    public String getADURLForRole( ADConnectParams params ) throws ManagerException;

    /**
     * This method is used to retrieve the properties for the persistent store.
     *
     * @return the <code>java.util.Properties</code>.
     */
    public Properties getSecurityStoreProperties();

    /**
     * This method is used to retrieve properties for the token service configuration.
     *
     * @return the <code>TokenServiceConfig</code>.
     */
    public TokenServiceConfig getTokenServiceConfiguration() throws ManagerException;

    /**
     * This method is used to setup the token service configuration.
     *
     * @param params the {@link com.esri.arcgis.manager.security.TokenServiceConfig}.
     */
    public void setTokenServiceConfiguration( TokenServiceConfig params ) throws ManagerException;

    /**
     * This method is used to test the database connection.
     *
     * @param params the {@link com.esri.adf.security.store.DBConnectParams}.
     *
     * @return the <code>boolean</code>indicating the success of the connection test.
     */
    public boolean testDBConnection( DBConnectParams params ) throws ManagerException;

    /**
     * This method is used to test the LDAP connection.
     *
     * @param params the {@link com.esri.adf.security.store.LDAPConnectParams}.
     *
     * @return the <code>boolean</code>indicating the success of the connection test.
     */
    public boolean testLDAPConnection( LDAPConnectParams params ) throws ManagerException;

    /**
     * This method is used to test the active directory connection.
     *
     * @param params the {@link com.esri.adf.security.store.ADConnectParams}.
     *
     * @return the <code>boolean</code>indicating the success of the connection test.
     */
    public boolean testADConnection( ADConnectParams params ) throws ManagerException;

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

    /**
     * This method is used to retrieve the LDAP connection parameters.
     *
     * @return the {@link LDAPConnectParams}.
     */
    public LDAPConnectParams getLDAPParameters() throws ManagerException;

    /**
     * This method is used to retrieve the Database connection parameters.
     *
     * @return the {@link DBConnectParams}.
     */
    public DBConnectParams getDbParameters() throws ManagerException;

    /**
     * This method is used to retrieve the AD connection parameters.
     *
     * @return the {@link ADConnectParams}.
     */
    public ADConnectParams getADParameters() throws ManagerException;

}
