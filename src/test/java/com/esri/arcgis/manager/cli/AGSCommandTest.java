package com.esri.arcgis.manager.cli;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.manager.example.ManagerJmxHost;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import javax.management.remote.JMXConnectorServer;
import org.junit.jupiter.api.Test;

class AGSCommandTest {

    @Test
    void connectsToTheJmxHostAndWorksTheBeans() throws Exception {
        File perms = Files.createTempFile("permissions", ".properties").toFile();
        System.setProperty("com.esri.arcgis.manager.permissions", perms.getPath());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JMXConnectorServer host = ManagerJmxHost.start(port);
        try {
            AGSCommand command = new AGSCommand();
            System.setProperty("manager.jmx.port", String.valueOf(port));
            command.initialize();
            assertThrows(SecurityException.class, () -> command.connect("localhost", "", "pwd"));
            command.connect("localhost", "admin", "pwd", "dom");
            assertTrue(command.listManagedObjects().contains("ArcGIS:type=PermissionStore"));
            command.setManagedObject("ArcGIS:type=PermissionStore");
            command.setAttribute("IsSecurityEnabled", Boolean.TRUE);
            assertEquals(Boolean.TRUE, command.getAttribute("SecurityEnabled"));
            command.invoke("ArcGIS:type=PermissionStore", "allowPermission", new Object[] {"Maps", "admin", "access"},
                    new String[] {String.class.getName(), String.class.getName(), String.class.getName()});
            assertEquals(1, command.invoke("ArcGIS:type=PermissionStore", "isSecurityEnabledOnResourse",
                    new Object[] {"Maps", ""}, new String[] {String.class.getName(), String.class.getName()}));
            // the bean reads the login from the caller's Subject and stops at the missing server object manager
            Exception e = assertThrows(Exception.class, () -> command.invoke("ArcGIS:type=PreviewMap", "getImageMimeData",
                    new Object[] {null, "World", "MapServer", 10, 10}, new String[] {String.class.getName(), String.class.getName(),
                            String.class.getName(), Integer.class.getName(), Integer.class.getName()}));
            assertTrue(String.valueOf(e.getCause()).contains("no server object manager here: localhost"), String.valueOf(e.getCause()));
        } finally {
            host.stop();
            System.clearProperty("com.esri.arcgis.manager.permissions");
            System.clearProperty("manager.jmx.port");
        }
    }
}
