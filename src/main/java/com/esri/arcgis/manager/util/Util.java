package com.esri.arcgis.manager.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/** Helpers of the manager: XML to text, service configuration names and SDE connection strings. */
public final class Util {

    /** The keys of an SDE connection string, in the order {@link #parseSDEConnectionString} returns them. */
    private static final String[] SDE_KEYS = {"SERVER", "INSTANCE", "DATABASE", "USER", "PASSWORD", "VERSION"};

    private Util() {
    }

    public static String transform(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    /** The extension of a file name without the dot, or "" when it has none. */
    public static String extractFileExt(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return dot > slash ? fileName.substring(dot + 1) : "";
    }

    /** The name of a configuration without its folder: "folder/name" gives "name". */
    public static String extractConfigName(String fullName) {
        if (fullName == null) {
            return null;
        }
        return fullName.substring(fullName.lastIndexOf('/') + 1);
    }

    /** The folder of a configuration: "folder/name" gives "folder"; a name in the root gives "". */
    public static String extractFolderName(String fullName) {
        if (fullName == null || fullName.lastIndexOf('/') < 0) {
            return "";
        }
        return fullName.substring(0, fullName.lastIndexOf('/'));
    }

    /** The server, instance, database, user, password and version of "KEY=value;..." (missing ones are ""). */
    public static String[] parseSDEConnectionString(String connection) {
        String[] values = {"", "", "", "", "", ""};
        if (connection == null) {
            return values;
        }
        for (String pair : connection.split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            for (int i = 0; i < SDE_KEYS.length; i++) {
                if (SDE_KEYS[i].equalsIgnoreCase(key)) {
                    values[i] = pair.substring(eq + 1).trim();
                }
            }
        }
        return values;
    }

    public static String getSDEConnectionString(String server, String instance, String database, String user,
            String password, String version) {
        String[] values = {server, instance, database, user, password, version};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SDE_KEYS.length; i++) {
            sb.append(i == 0 ? "" : ";").append(SDE_KEYS[i]).append('=').append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }
}
