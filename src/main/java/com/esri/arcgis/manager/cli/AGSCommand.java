/*
 * Gives the command line access to the manager's beans over JMX. connect must succeed before any
 * other call; otherwise connection() throws IllegalStateException. Operations on a selected bean
 * (listOperations, getAttribute, setAttribute) also need setManagedObject first, while both invoke
 * methods take the bean's name directly. The URL comes from setConnectionURL or initialize, and
 * when neither supplies one it is built from the host and a port.
 */
package com.esri.arcgis.manager.cli;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.esri.arcgis.manager.util.ClientProperties;

/**
 * The command line's connection to the manager's admin beans over a JMX connector: connect with a login, list and
 * select beans, read and write their attributes and invoke their operations.
 */
public class AGSCommand {

    /** The JMX connection the command line holds. */
    public static class CLIConnector {
        private final String hostName;
        private final JMXConnector connector;
        private final MBeanServerConnection connection;

        /**
         * The server connection is taken once here; if that fails, the exception propagates and no
         * connector object is created.
         */
        CLIConnector(String hostName, JMXConnector connector) throws IOException {
            this.hostName = hostName;
            this.connector = connector;
            this.connection = connector.getMBeanServerConnection();
        }

        public String getHostName() {
            return hostName;
        }

        void close() throws IOException {
            connector.close();
        }
    }

    public CLIConnector cliConnector;
    private String connectionURL;
    private ObjectName managedObject;

    /** Reads the connection URL from the client settings ({@code manager.jmx.url}). */
    public void initialize() {
        // Only fills an unset URL, so setConnectionURL called earlier takes precedence.
        if (connectionURL == null) {
            connectionURL = ClientProperties.getProperty("manager.jmx.url", null);
        }
    }

    public void setConnectionURL(String url) {
        this.connectionURL = url;
    }

    public void connect(String host, String user, String password) throws Exception {
        connect(host, user, password, "");
    }

    /** Connects to the manager on {@code host}; the login (user, password, domain) goes to its authenticator. */
    public void connect(String host, String user, String password, String domain) throws Exception {
        String url = connectionURL;
        if (url == null) {
            String port = ClientProperties.getProperty("manager.jmx.port", "1099");
            url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
        }
        Map<String, Object> env = new HashMap<>();
        // The login travels as one four-element array in the order user, password, domain, host.
        env.put(JMXConnector.CREDENTIALS, new String[] {user, password, domain, host});
        if (cliConnector != null) {
            // The field is cleared before closing, so if close throws, the old connector is no
            // longer referenced; the new connection is not attempted in that case.
            CLIConnector old = cliConnector;
            cliConnector = null;
            old.close();
        }
        cliConnector = new CLIConnector(host, JMXConnectorFactory.connect(new JMXServiceURL(url), env));
    }

    private MBeanServerConnection connection() {
        if (cliConnector == null) {
            throw new IllegalStateException("Not connected.");
        }
        return cliConnector.connection;
    }

    private ObjectName selected() {
        if (managedObject == null) {
            throw new IllegalStateException("No object selected.");
        }
        return managedObject;
    }

    public String listManagedObjects() throws Exception {
        // Passing null for both name and query matches every registered bean.
        Set<ObjectName> names = connection().queryNames(null, null);
        StringBuilder sb = new StringBuilder();
        for (ObjectName name : names) {
            sb.append(name).append(System.lineSeparator());
        }
        return sb.toString();
    }

    public void setManagedObject(String name) throws Exception {
        ObjectName objectName = new ObjectName(name);
        // An unknown name throws before managedObject changes, so the previous selection stays in
        // place.
        if (!connection().isRegistered(objectName)) {
            throw new IllegalArgumentException("No such object: " + name);
        }
        managedObject = objectName;
    }

    public String listOperations() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (MBeanOperationInfo op : connection().getMBeanInfo(selected()).getOperations()) {
            // Each line has the form "void start(java.lang.String, int)".
            sb.append(op.getReturnType()).append(' ').append(op.getName()).append('(');
            for (int i = 0; i < op.getSignature().length; i++) {
                sb.append(i == 0 ? "" : ", ").append(op.getSignature()[i].getType());
            }
            sb.append(')').append(System.lineSeparator());
        }
        return sb.toString();
    }

    public Object getAttribute(String name) throws Exception {
        return connection().getAttribute(selected(), name);
    }

    public void setAttribute(String name, Object value) throws Exception {
        connection().setAttribute(selected(), new Attribute(name, value));
    }

    /** Invokes {@code function} on the bean {@code object}, with {@code property} as its one argument if given. */
    public Object invoke(String object, String function, String property) throws Exception {
        ObjectName name = new ObjectName(object);
        // Without a function name, nothing is invoked; the bean's description is returned instead.
        if (function == null) {
            return connection().getMBeanInfo(name).getDescription();
        }
        if (property == null) {
            return connection().invoke(name, function, null, null);
        }
        // The property goes in as the single argument, with the signature java.lang.String.
        return connection().invoke(name, function, new Object[] {property}, new String[] {String.class.getName()});
    }

    /** Invokes an operation of the manager's admin bean; a JMX failure comes back as an {@link IOException}. */
    public Object invoke(String object, String operation, Object[] params, String[] signature) throws IOException {
        try {
            return connection().invoke(new ObjectName(object), operation, params, signature);
        } catch (javax.management.JMException e) {
            // Only JMX exceptions are wrapped here; IOException and IllegalStateException pass
            // through as they are.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Stores a setting of the client in its settings file. */
    public void storeUserConfig(String key, String value) throws IOException {
        Properties props = new Properties();
        // The file is named by the system property manager.client.properties, or defaults to
        // client.properties relative to the working directory.
        String file = System.getProperty("manager.client.properties", "client.properties");
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            // A missing or unreadable file simply starts from an empty set.
            props.load(in);
        } catch (IOException e) {
            // a new file
        }
        props.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            // Rewrites the whole file, keeping every other key that was loaded.
            props.store(out, null);
        }
    }
}
