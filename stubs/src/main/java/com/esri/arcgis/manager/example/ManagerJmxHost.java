// Example host of the server manager's admin beans (part 019), standing in for the manager's web application that
// hosts them (not in the repo). It registers each bean that constructs in the JVM's MBean server under
// "ArcGIS:type=<Name>" and serves them over an RMI JMX connector on port -Dmanager.jmx.port (default 1099). Its
// authenticator takes the credentials AGSCommand.connect sends (String[]{user, password, domain, host}) and puts an
// ArcGISServerPrincipal into the caller's Subject, which the beans read. The login itself is not checked here
// (no server object manager to ask); an empty user name is refused.
// Settings: -Dmanager.security.file=<security properties XML> for the PrincipalStore.
package com.esri.arcgis.manager.example;

import com.esri.arcgis.manager.security.mbeans.PermissionStore;
import com.esri.arcgis.manager.security.mbeans.PrincipalStore;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class ManagerJmxHost {
    private static final String BEANS = "com.esri.arcgis.manager.admin.beans.";

    /** Puts the caller's server login into its Subject. */
    public static final JMXAuthenticator AUTHENTICATOR = credentials -> {
        if (!(credentials instanceof String[]) || ((String[]) credentials).length < 2
                || ((String[]) credentials)[0] == null || ((String[]) credentials)[0].isEmpty()) {
            throw new SecurityException("User name and password required");
        }
        String[] c = (String[]) credentials;
        ArcGISServerPrincipal p = new ArcGISServerPrincipal(c[0], c[1], c.length > 2 ? c[2] : "", c.length > 3 ? c[3] : "");
        return new Subject(true, Collections.singleton(p), Collections.emptySet(), Collections.emptySet());
    };

    /** Registers the beans; returns per bean "registered" or why not. */
    public static Map<String, String> registerBeans(MBeanServer server) throws Exception {
        Map<String, Callable<Object>> beans = new LinkedHashMap<>();
        String file = System.getProperty("manager.security.file");
        PrincipalStore principalStore = new PrincipalStore(file == null ? null : new File(file));
        beans.put("PrincipalStore", () -> principalStore);
        beans.put("PermissionStore", PermissionStore::new);
        beans.put("DBController", () -> create("com.esri.arcgis.manager.security.securitystore.util.DBController"));
        beans.put("PreviewMap", () -> create(BEANS + "PreviewMap"));
        beans.put("StoreConfiguration", () -> Class.forName("com.esri.arcgis.manager.security.mbeans.StoreConfiguration")
                .getConstructor(PrincipalStore.class).newInstance(principalStore));
        beans.put("SoeManager", () -> create(BEANS + "SoeManager"));
        beans.put("TileCache", () -> create(BEANS + "TileCache"));
        beans.put("ServerAdmin", () -> {
            Class<?> admin = Class.forName(BEANS + "ServerAdmin"); // its class init first, before it waits on TileCache
            Class<?> tc = Class.forName(BEANS + "TileCache");
            return admin.getConstructor(tc).newInstance(tc.getConstructor().newInstance());
        });
        Map<String, String> result = new LinkedHashMap<>();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        for (Map.Entry<String, Callable<Object>> e : beans.entrySet()) {
            Future<Object> f = pool.submit(e.getValue());
            try {
                server.registerMBean(f.get(3, TimeUnit.SECONDS), new ObjectName("ArcGIS:type=" + e.getKey()));
                result.put(e.getKey(), "registered");
            } catch (java.util.concurrent.TimeoutException t) {
                result.put(e.getKey(), "not registered: construction does not return (class initialisation loops)");
            } catch (Exception | LinkageError t) {
                Throwable cause = t;
                while (cause.getCause() != null) cause = cause.getCause();
                result.put(e.getKey(), "not registered: " + cause);
            }
        }
        pool.shutdown();
        return result;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getConstructor().newInstance();
    }

    public static JMXConnectorServer start(int port) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        registerBeans(server).forEach((name, state) -> System.out.println(name + ": " + state));
        LocateRegistry.createRegistry(port);
        Map<String, Object> env = new HashMap<>();
        env.put(JMXConnectorServer.AUTHENTICATOR, AUTHENTICATOR);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, server);
        cs.start();
        System.out.println("Manager JMX host at " + url);
        return cs;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("manager.jmx.port", 1099));
        Thread.currentThread().join();
    }
}
