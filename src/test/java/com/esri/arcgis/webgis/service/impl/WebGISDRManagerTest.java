/*
 * Runs the DR service entry points against a local admin API host and checks which admin requests
 * each operation sends and how it ends. A new host is started before each test and stopped after
 * it, so the list of recorded calls starts empty in every test. The config and export tests expect
 * the run to end in an ExceptionInInitializerError thrown from a named class's static initializer,
 * after the topology requests have been sent. The two remaining tests check that a bad password
 * and an unsupported component type are rejected.
 */
package com.esri.arcgis.webgis.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.service.WebGISDRService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.webgis.AdminApiStandIn;

/**
 * The library entry against the admin API stand-in: each run reads the topology, then stops at a
 * blank string table (WebGISConfig for config, ValidationUtil for export and import).
 */
class WebGISDRManagerTest {
    private AdminApiStandIn host;

    @BeforeEach
    void start() throws Exception {
        // The host is built with port argument 0 and the default site; start returns the same
        // object, which then gives baseUrl and the recorded calls.
        host = new AdminApiStandIn(0, AdminApiStandIn.defaultSite()).start();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * The portal admin root that the service extends with request paths, such as /generateToken
     * and /federation/servers in the config test.
     */
    private String portalUrl() {
        return host.baseUrl() + "/portal/portaladmin";
    }

    /**
     * Passes only when t is an ExceptionInInitializerError whose cause has a stack frame in the
     * static initializer ("<clinit>") of className; the class name doubles as the failure message.
     */
    private static void assertStopsAt(Throwable t, String className) {
        assertInstanceOf(ExceptionInInitializerError.class, t);
        assertTrue(java.util.Arrays.stream(t.getCause().getStackTrace())
                .anyMatch(e -> e.getClassName().equals(className) && e.getMethodName().equals("<clinit>")), className);
    }

    @Test
    void configReadsTopologyThenStopsAtWebGISConfigStrings() throws Exception {
        WebGISDRService service = WebGISDRManager.newInstance(portalUrl(), "admin", "changeit", ComponentType.PORTAL);
        assertStopsAt(assertThrows(Throwable.class, service::getWebGISConfig), "com.esri.arcgis.webgis.WebGISConfig");
        // The order matters: a token first, then the federated servers from the portal, then the
        // data stores from the server admin, with exactly three POSTs before the run stops.
        assertEquals(java.util.List.of("POST /portal/portaladmin/generateToken", "POST /portal/portaladmin/federation/servers",
                "POST /server/admin/data/dataStores"), host.calls());
    }

    @Test
    void exportFromPropertiesFileStopsAtValidationUtilStrings(@TempDir Path dir) throws Exception {
        // the password is stored encrypted (the decryptor stand-in's format) and must be decrypted to get a token
        String encrypted = Base64.getEncoder().encodeToString("changeit".getBytes(StandardCharsets.UTF_8));
        Path properties = dir.resolve("webgisdr.properties");
        // SHARED_LOCATION and BACKUP_LOCATION both point at the temporary directory, and the full
        // backup/restore mode is requested.
        Files.write(properties, ("PORTAL_ADMIN_URL=" + portalUrl() + "\nPORTAL_ADMIN_USERNAME=admin\nPORTAL_ADMIN_PASSWORD=" + encrypted
                + "\nPORTAL_ADMIN_PASSWORD_ENCRYPTED=true\nSHARED_LOCATION=" + dir + "\nBACKUP_LOCATION=" + dir
                + "\nBACKUP_RESTORE_MODE=full\n").getBytes(StandardCharsets.UTF_8));
        WebGISDRService service = WebGISDRManager.getInstanceFromConfigFile(properties.toString(), null, null, null);
        assertStopsAt(assertThrows(Throwable.class, service::exportWebGIS), "com.esri.arcgis.webgis.util.ValidationUtil");
        // Only the count is checked here: three admin requests go out before export stops.
        assertEquals(3, host.calls().size());
    }

    @Test
    void wrongPasswordFailsTokenGeneration() throws Exception {
        WebGISDRService service = WebGISDRManager.newInstance(portalUrl(), "admin", "wrong", ComponentType.PORTAL);
        WebGISException e = assertThrows(WebGISException.class, service::getWebGISConfig);
        // The message is passed as the assertion text so that an unexpected message shows up in
        // the failure report.
        assertTrue(e.getMessage().startsWith("Failed to generate a token"), e.getMessage());
    }

    @Test
    void componentTypeOtherThanPortalOrServerIsRejected() throws Exception {
        WebGISDRService service = WebGISDRManager.newInstance(portalUrl(), "admin", "changeit", ComponentType.DATASTORE);
        // DATASTORE is refused before any request is made, so the host records no calls at all.
        assertThrows(WebGISException.class, service::exportWebGIS);
        assertTrue(host.calls().isEmpty());
    }
}
