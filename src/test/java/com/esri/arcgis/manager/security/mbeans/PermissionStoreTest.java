/*
 * Checks the permission store against a fresh temporary properties file, which the store picks up
 * from a system property when it is constructed. A folder-level allow and a service-level deny and
 * allow are written first. Then the queries for principals, descendants with differing
 * permissions, warnings and the service's security flag are checked, both before and after the
 * service's own entries are cleaned.
 */
package com.esri.arcgis.manager.security.mbeans;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

class PermissionStoreTest {

    @Test
    void permissionsOnFoldersAndTheirServices() throws Exception {
        // The property has to be set before the store is built, because the store reads it in its
        // constructor; the finally block clears it so later tests do not pick up this file.
        System.setProperty(PermissionStore.FILE_PROPERTY, Files.createTempFile("perm", ".properties").toString());
        try {
            PermissionStore s = new PermissionStore();
            s.allowPermission("Maps", "editors", "access");
            s.denyPermission("Maps/World.MapServer", "editors", "access");
            s.allowPermission("Maps/World.MapServer", "viewers", "access");
            assertEquals(List.of("editors"), s.getPrincipalsWithPermissionOnResource("Maps", "access"));
            // Editors are allowed on the folder but denied on the service below it, so a
            // descendant differs; viewers have no descendants under the service itself, so nothing
            // differs.
            assertTrue(s.checkForDescendentsWithDifferentPermissions("editors", "Maps", "access"));
            assertFalse(s.checkForDescendentsWithDifferentPermissions("viewers", "Maps/World.MapServer", "access"));
            assertTrue(s.isWarningMessageRequired(List.of("editors"), "Maps"));
            // The service is queried as a folder-qualified name plus its type; it answers 1 while
            // entries exist for it and 0 once cleanPermissions removes them.
            assertEquals(1, s.isSecurityEnabledOnResourse("Maps/World", "MapServer"));
            s.cleanPermissions("Maps/World.MapServer");
            assertEquals(0, s.isSecurityEnabledOnResourse("Maps/World", "MapServer"));
            // Only editors remain after the clean, because the viewers entry lived only on the
            // cleaned service.
            assertEquals(List.of("editors"), s.getAllPrincipals());
        } finally {
            System.clearProperty(PermissionStore.FILE_PROPERTY);
        }
    }
}
