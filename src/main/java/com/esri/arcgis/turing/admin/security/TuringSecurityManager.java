/*
 * Adapts the site security manager to the notebook server. init casts the generic config store and
 * site manager to their Turing types and keeps them, then hands them to the superclass, so later
 * calls can use store methods that only the Turing store has. A server role change edits a
 * security config, which is loaded from the store when none is passed. It stamps the server type
 * and can push the config to the site's machines. The super user's name and account are read from
 * and written to the store's initial admin user.
 */
package com.esri.arcgis.turing.admin.security;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.AdminLogCode;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.security.SecurityConfig;
import com.esri.arcgis.carbon.admin.security.ServerRole;
import com.esri.arcgis.carbon.admin.security.SiteSecurityManager;
import com.esri.arcgis.carbon.admin.security.User;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.logging.Level;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.store.TuringConfigStore;

public class TuringSecurityManager extends SiteSecurityManager {

    private TuringConfigStore  _turingConfigStore;

    private TuringSiteManager _turingSiteManager;

    @Override
    public void init(ConfigStore configStore, SiteManager siteManager) {
        // These casts throw ClassCastException when the store or site manager is not the Turing
        // type. init must run before the other methods, because the fields stay null until it
        // does.
        this._turingConfigStore = (TuringConfigStore) configStore;
        this._turingSiteManager = (TuringSiteManager)siteManager;
        // init  SecurityManager
        super.init(this._turingConfigStore, this._turingSiteManager);
    }

    public void changeServerRole(ServerRole serverRole, String serverFunction) throws AdminException {
        // This form always notifies the machines and always edits the config held in the store.
        changeServerRole(serverRole, serverFunction, true, null);
    }

    public void changeServerRole(ServerRole serverRole, String serverFunction, boolean notifyServerMachines, SecurityConfig securityConfig) throws AdminException {
        try {
            logger.log(Level.INFO, AdminLogCode.CHANGING_SERVER_ROLE);
            // A config passed in by the caller is changed in place. Only a null argument falls
            // back to the stored config.
            if (null == securityConfig) {
                securityConfig = _turingConfigStore.getSecurityConfig();
            }
            securityConfig.setServerRole(serverRole);
            securityConfig.setServerFunction(serverFunction);
            securityConfig.setServerType("ARCGIS_NOTEBOOK_SERVER");
            if (notifyServerMachines) {
                try {
                    notifyMachinesOfUpdatedSecurityConfig(securityConfig);
                } catch (Exception e) {
                    throw new AdminException(AdminLogCode.ERROR_ENCOUNTERED_WHILE_CHANGING_SERVER_ROLE.message(), e);
                }
            }
            logger.log(Level.INFO, AdminLogCode.CHANGED_SERVER_ROLE_SUCCESSFULLY);
        } catch (Exception e) {
            logger.debug(e);
            logger.log(Level.SEVERE, AdminLogCode.ERROR_ENCOUNTERED_WHILE_CHANGING_SERVER_ROLE.params(e.getLocalizedMessage()));
            throw new AdminException(AdminLogCode.ERROR_ENCOUNTERED_WHILE_CHANGING_SERVER_ROLE.params(e.getLocalizedMessage()).message());
        }
    }

    public String getSuperUserName() throws AdminException {
        return _turingConfigStore.getInitialAdminUser().getUsername();
    }

    public void updateSuperUserAccount(User user) throws AdminException {
        _turingConfigStore.putInitialAdminUser(user, true);
    }
}
