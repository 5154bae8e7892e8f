/*
 * Runs the service account initializer as a separate JVM over a temporary install tree and checks
 * the files it rewrites. The tree holds empty property files for the services, REST and mobile web
 * apps, a build properties file, a default servers XML and a Tomcat users XML. The process starts
 * two directories below the root, and the initializer finds the manager's files relative to that
 * working directory. Afterwards the REST properties must carry the user name without its domain
 * prefix and a SOAP URL on the given host. The servers XML must carry the new host.
 */
package com.esri.arcgis.postinstall;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ServiceAccountInitializerTest {

    /**
     * Creates any missing parent directories first, so each nested path can be written in a single
     * call.
     */
    private static void write(Path root, String file, String text) throws Exception {
        Path p = root.resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    /** The installer step runs from <root>/a/b and rewrites the manager's files under <root>/manager. */
    @Test
    void writesTheServerAccountIntoTheManagersFiles() throws Exception {
        Path root = Files.createTempDirectory("install");
        String web = "manager/web_output/";
        write(root, web + "services/WEB-INF/classes/arcgis_wshandler.properties", "");
        write(root, web + "rest/WEB-INF/classes/server.properties", "");
        write(root, web + "mobile/WEB-INF/classes/resources/mcs-config.properties", "");
        write(root, "manager/config/build.properties", "");
        write(root, "manager/config/applications/defaultservers.xml", "<servers><server type='arcgis_local'>"
                + "<server-host>h</server-host><user><domain>d</domain><user-name>u</user-name><password>p</password></user>"
                + "</server></servers>");
        write(root, "manager/service/managerappserver/conf/tomcat-users.xml",
                "<tomcat-users><user username='x' password='y' roles='manager'/></tomcat-users>");
        File cwd = Files.createDirectories(root.resolve("a/b")).toFile();
        // Uses the running JVM's java binary and class path so the child process sees the same
        // classes; stdout and stderr both go to out.txt in the working directory, which is where
        // to look when an assertion fails.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                ServiceAccountInitializer.class.getName(), "dom", "dom\\ann", "secret", "gishost", "x", "/data/server")
                .directory(cwd).redirectErrorStream(true).redirectOutput(new File(cwd, "out.txt")).start();
        // waitFor returns false if the child is still running after 60 seconds, so the test fails
        // instead of hanging.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String rest = Files.readString(root.resolve(web + "rest/WEB-INF/classes/server.properties"));
        assertTrue(rest.contains("com.esri.rest.USER_NAME=ann"), rest);
        // Properties files escape colons on write, which is why the expected URL has backslashes
        // before each colon.
        assertTrue(rest.contains("com.esri.rest.SOAP_URL=http\\://gishost\\:8399/arcgis/services"), rest);
        // The password argument must not appear in the REST properties in plain form.
        assertFalse(rest.contains("secret"));
        String servers = Files.readString(root.resolve("manager/config/applications/defaultservers.xml"));
        assertTrue(servers.contains("<server-host>gishost</server-host>"), servers);
    }
}
