/*
 * Exercises data store backup and restore, and the lookup of a server's primary data store,
 * against an admin API host that each test starts on a free port and stops in finally. The first
 * test backs a store up to a temp directory, restores it from there, and expects a restore from an
 * empty location to fail. The second sets up two servers, each with its own primary data store,
 * and checks that the lookup returns the one of the server asked for.
 */
package com.esri.arcgis.webgis.component.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.component.BaseComponent;
import com.esri.arcgis.webgis.component.DataStore;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.webgis.AdminApiStandIn;

/** A data store: its lookup on its server, backup and restore through the factory, against the admin API stand-in. */
class DataStoreDRServiceTest {

    @Test
    void backupThenRestoreAndRestoreWithoutBackupFails(@TempDir Path dir) throws Exception {
        // The default site gives the server and data store endpoints the builders below point at.
        AdminApiStandIn host = new AdminApiStandIn(0, AdminApiStandIn.defaultSite()).start();
        try {
            Server server = new Server.Builder(host.baseUrl() + "/server/admin", host.baseUrl() + "/server", null)
                    .adminUser("admin").password("changeit").build();
            // The data store is built against the server above, whose admin credentials it relies
            // on.
            DataStore store = new DataStore.Builder(host.baseUrl() + "/datastore/admin", server).build();
            ((BaseComponent) store).setBackupRestoreMode(BackupRestoreMode.FULL, 0L);

            // The store returned with the new location is the one backed up; the later failure
            // case builds its own from the original store.
            DataStore backedUp = store.updateBackupLocation(dir.resolve("ds").toString());
            assertEquals("success", ComponentDRServiceFactory.getInstance(backedUp).exportSite().getString("status"));
            assertEquals("success", ComponentDRServiceFactory.getInstance(backedUp).importSite().getString("status"));

            // Nothing was ever written under "none", so the restore must fail with a "No snapshot"
            // message.
            JSONObject missing = ComponentDRServiceFactory.getInstance(store.updateBackupLocation(dir.resolve("none").toString())).importSite();
            assertEquals("failure", missing.getString("status"));
            assertTrue(missing.getString("messages").contains("No snapshot"), missing.toString());
        } finally {
            host.stop();
        }
    }

    @Test
    void primaryDataStoreIsTheAskedServersOwn() throws Exception {
        // ${base} stands for the host's own base URL, as the expected value built from
        // host.baseUrl() shows. Both servers list a PRIMARY data store, so only the server asked
        // for can decide which one is returned.
        String site = "{\"portal\":{\"username\":\"admin\",\"password\":\"changeit\",\"servers\":["
                + "{\"adminURL\":\"${base}/geo/admin\",\"dataStores\":[{\"machines\":[{\"adminURL\":\"${base}/ds1/admin\",\"role\":\"PRIMARY\"}]}]},"
                + "{\"adminURL\":\"${base}/geo/admin2\",\"dataStores\":[{\"machines\":[{\"adminURL\":\"${base}/ds2/admin\",\"role\":\"PRIMARY\"}]}]}]}}";
        AdminApiStandIn host = new AdminApiStandIn(0, site).start();
        try {
            String admin2 = host.baseUrl() + "/geo/admin2";
            // The token comes from the second server, the same one whose primary data store is
            // looked up.
            String token = new Server.Builder(admin2, host.baseUrl() + "/geo", null).adminUser("admin").password("changeit").build()
                    .generateToken(admin2);
            // The second server's admin URL is passed as both the server to ask and the URL to
            // match, so ds2 is expected, not the first server's ds1.
            assertEquals(host.baseUrl() + "/ds2/admin", WebGISUtil.getPrimaryDataStoreAdminURL(admin2, token, admin2));
        } finally {
            host.stop();
        }
    }
}
