/*
 * Starts an in-process JMX host on a free port and drives it through AGSCommand: a refused and an
 * accepted login, listing and choosing a managed object, writing and reading an attribute, and
 * invoking operations on three beans. System properties point at a temporary permissions file and
 * an XML security file whose user store is an in-memory Derby database. The finally block stops
 * the host and clears those properties so later tests start clean.
 */
package com.esri.arcgis.manager.cli;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.adf.security.store.ArcGISSecurityRole;
import com.esri.adf.security.store.ArcGISSecurityUser;
import com.esri.arcgis.manager.example.ManagerJmxHost;
import com.esri.arcgis.manager.security.mbeans.PrincipalStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import javax.management.remote.JMXConnectorServer;
import org.junit.jupiter.api.Test;

class AGSCommandTest {

    @Test
    void connectsToTheJmxHostAndWorksTheBeans() throws Exception {
        // Both file paths go into system properties before ManagerJmxHost.start is called.
        File perms = Files.createTempFile("permissions", ".properties").toFile();
        System.setProperty("com.esri.arcgis.manager.permissions", perms.getPath());
        File security = Files.createTempFile("security", ".xml").toFile();
        Properties p = new Properties();
        p.setProperty("UserStore", "com.esri.adf.security.store.DBStore");
        p.setProperty("DatabaseDriver", "org.apache.derby.iapi.jdbc.AutoloadedDriver");
        // The memory: URL with create=true makes a database that exists only inside this JVM.
        p.setProperty("DatabaseConnectionURL", "jdbc:derby:memory:jmxprincipals;create=true");
        try (OutputStream out = new FileOutputStream(security)) {
            p.storeToXML(out, null);
        }
        System.setProperty("manager.security.file", security.getPath());
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed so the host can bind the same
        // number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JMXConnectorServer host = ManagerJmxHost.start(port);
        try {
            AGSCommand command = new AGSCommand();
            // The port must be set before initialize is called.
            System.setProperty("manager.jmx.port", String.valueOf(port));
            command.initialize();
            // An empty user name must be refused with a SecurityException before the real login.
            assertThrows(SecurityException.class, () -> command.connect("localhost", "", "pwd"));
            command.connect("localhost", "admin", "pwd", "dom");
            assertTrue(command.listManagedObjects().contains("ArcGIS:type=PermissionStore"));
            command.setManagedObject("ArcGIS:type=PermissionStore");
            // The write uses IsSecurityEnabled and the read SecurityEnabled, so both names must
            // reach the same flag for the next assertion to pass.
            command.setAttribute("IsSecurityEnabled", Boolean.TRUE);
            assertEquals(Boolean.TRUE, command.getAttribute("SecurityEnabled"));
            command.invoke("ArcGIS:type=PermissionStore", "allowPermission", new Object[] {"Maps", "admin", "access"},
                    new String[] {String.class.getName(), String.class.getName(), String.class.getName()});
            // After access on Maps is allowed for admin, the check is expected to return 1.
            assertEquals(1, command.invoke("ArcGIS:type=PermissionStore", "isSecurityEnabledOnResourse",
                    new Object[] {"Maps", ""}, new String[] {String.class.getName(), String.class.getName()}));
            // a list cut to its limit crosses JMX
            PrincipalStore principals = new PrincipalStore(security);
            // These users go straight into the store on the same security file, so the bean
            // queried over JMX sees them in the shared database.
            principals.addUser(new ArcGISSecurityUser("ann", "a"));
            principals.addUser(new ArcGISSecurityUser("bob", "b"));
            principals.addRole(new ArcGISSecurityRole("publishers"));
            principals.addUsersToRole("publishers", List.of("ann", "bob"));
            // Of ann and bob, descending order puts bob first and the limit of 1 keeps only him.
            assertEquals(List.of("bob"), command.invoke("ArcGIS:type=PrincipalStore", "getUsersForRole",
                    new Object[] {"publishers", 1, null, "desc"}, new String[] {String.class.getName(), int.class.getName(),
                            String.class.getName(), String.class.getName()}));
            // the bean reads the login from the caller's Subject and stops at the missing server object manager
            Exception e = assertThrows(Exception.class, () -> command.invoke("ArcGIS:type=PreviewMap", "getImageMimeData",
                    new Object[] {null, "World", "MapServer", 10, 10}, new String[] {String.class.getName(), String.class.getName(),
                            String.class.getName(), Integer.class.getName(), Integer.class.getName()}));
            // The cause's message must name the host, localhost, that was looked up.
            assertTrue(String.valueOf(e.getCause()).contains("no server object manager here: localhost"), String.valueOf(e.getCause()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            host.stop();
            System.clearProperty("com.esri.arcgis.manager.permissions");
            System.clearProperty("manager.jmx.port");
            System.clearProperty("manager.security.file");
        }
    }
}
