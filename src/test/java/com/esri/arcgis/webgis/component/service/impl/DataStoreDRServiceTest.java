package com.esri.arcgis.webgis.component.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.component.BaseComponent;
import com.esri.arcgis.webgis.component.DataStore;
import com.esri.arcgis.webgis.component.Server;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.webgis.AdminApiStandIn;

/** A data store's backup and restore through the factory, against the admin API stand-in. */
class DataStoreDRServiceTest {

    @Test
    void backupThenRestoreAndRestoreWithoutBackupFails(@TempDir Path dir) throws Exception {
        AdminApiStandIn host = new AdminApiStandIn(0, AdminApiStandIn.defaultSite()).start();
        try {
            Server server = new Server.Builder(host.baseUrl() + "/server/admin", host.baseUrl() + "/server", null)
                    .adminUser("admin").password("changeit").build();
            DataStore store = new DataStore.Builder(host.baseUrl() + "/datastore/admin", server).build();
            ((BaseComponent) store).setBackupRestoreMode(BackupRestoreMode.FULL, 0L);

            DataStore backedUp = store.updateBackupLocation(dir.resolve("ds").toString());
            assertEquals("success", ComponentDRServiceFactory.getInstance(backedUp).exportSite().getString("status"));
            assertEquals("success", ComponentDRServiceFactory.getInstance(backedUp).importSite().getString("status"));

            JSONObject missing = ComponentDRServiceFactory.getInstance(store.updateBackupLocation(dir.resolve("none").toString())).importSite();
            assertEquals("failure", missing.getString("status"));
            assertTrue(missing.getString("messages").contains("No snapshot"), missing.toString());
        } finally {
            host.stop();
        }
    }
}
