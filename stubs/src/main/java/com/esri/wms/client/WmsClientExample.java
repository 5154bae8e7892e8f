// Example (not a stand-in): the host's part for the WMS client library (031). Starts the stand-in WMS server,
// connects to it (version negotiation), builds a GetMap URL. In this package because getMapURL is package-private.
package com.esri.wms.client;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.wms.WmsServer;

public class WmsClientExample {

    public static void main(String[] args) throws Exception {
        WmsServer server = WmsServer.fromSettings();
        try {
            System.out.println("stand-in WMS at " + server.url());
            try (InputStream in = new URL(server.url() + "?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.3.0").openStream()) {
                String caps = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("asked 1.3.0, server answers: " + caps.replaceAll("(?s).*?_Capabilities version=\"([^\"]*)\".*", "$1"));
            }
            ServerConnection connection = new ServerConnection(server.url());
            System.out.println("negotiated version: " + connection.getServerVersion());
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("LAYERS", "world");
            params.put("STYLES", "");
            params.put("SRS", "EPSG:4326");
            params.put("BBOX", "-180,-90,180,90");
            params.put("WIDTH", "400");
            params.put("HEIGHT", "200");
            System.out.println("GetMap URL: " + connection.getMapURL(params, "image/png"));
        } catch (Throwable t) {
            System.out.println("stops: " + t + (t.getCause() != null ? " caused by " + t.getCause() : ""));
        } finally {
            server.stop();
        }
    }
}
