/*
 * Checks the principal store, which is built from an XML properties file naming the user store
 * class, a JDBC driver and a connection URL. One test edits users and roles in an in-memory Derby
 * database, covering duplicate rejection, paged and sorted listing, available roles and deletion.
 * The other test confirms that a directory-backed store reports its type and refuses role edits
 * with a ManagerException.
 */
package com.esri.arcgis.manager.security.mbeans;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.adf.security.store.ArcGISSecurityRole;
import com.esri.adf.security.store.ArcGISSecurityUser;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.security.util.StoreType;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class PrincipalStoreTest {

    /**
     * Writes the three settings with Properties.storeToXML into a new temporary file and hands
     * that file to the store, so each call gets its own configuration; the driver setting is the
     * same for both store kinds.
     */
    private static PrincipalStore store(String userStore, String url) throws Exception {
        Properties p = new Properties();
        p.setProperty("UserStore", userStore);
        p.setProperty("DatabaseDriver", "org.apache.derby.iapi.jdbc.AutoloadedDriver");
        p.setProperty("DatabaseConnectionURL", url);
        File f = Files.createTempFile("security", ".xml").toFile();
        try (OutputStream out = new FileOutputStream(f)) {
            p.storeToXML(out, null);
        }
        return new PrincipalStore(f);
    }

    @Test
    void usersAndRolesInTheDatabaseStore() throws Exception {
        // A Derby memory URL with create=true builds the database on first connection and writes
        // no files, so the test leaves nothing behind on disk.
        PrincipalStore s = store("com.esri.adf.security.store.DBStore", "jdbc:derby:memory:principals;create=true");
        assertEquals(StoreType.DERBY, s.getUserStoreType());
        s.addUser(new ArcGISSecurityUser("ann", "a"));
        s.addUser(new ArcGISSecurityUser("bob", "b"));
        // A second user with an existing name must fail rather than replace the first one.
        assertThrows(ManagerException.class, () -> s.addUser(new ArcGISSecurityUser("ann", "x")));
        s.addRole(new ArcGISSecurityRole("editors"));
        s.addRole(new ArcGISSecurityRole("viewers"));
        s.addUsersToRole("editors", Arrays.asList("ann", "bob"));
        // Ann is already in editors from the call above, so this adds her to the same role a
        // second time; the listing below must still show her only once.
        s.addRolesToUser("ann", List.of("editors"));
        assertEquals(List.of("ann", "bob"), s.getUsersForRole("editors"));
        assertEquals(List.of("bob"), s.getUsersForRole("editors", 1, null, "desc"));
        // Ann already holds editors, so of the two roles only viewers is left as available to her.
        assertEquals(List.of("viewers"), s.getAvailableRolesForUser("ann", 0, null, null));
        s.deleteUser("bob");
        // Deleting a user also removes it from its role memberships, and getUser then answers null
        // for that name.
        assertEquals(List.of("ann"), s.getUsersForRole("editors"));
        assertNull(s.getUser("bob"));
    }

    @Test
    void directoryStoresAreNotEditedHere() throws Exception {
        // An empty connection URL is enough here, because the store only has to report its type
        // and refuse an edit.
        PrincipalStore s = store("com.esri.adf.security.store.LDAPStore", "");
        assertEquals(StoreType.LDAP, s.getUserStoreType());
        assertThrows(ManagerException.class, () -> s.addRole(new ArcGISSecurityRole("r")));
    }
}
