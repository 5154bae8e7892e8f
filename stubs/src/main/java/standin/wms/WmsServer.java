// Stand-in for a WMS server (a host part 031's client connects to): a small HTTP server on localhost that answers
// GetCapabilities for the versions it supports and GetMap with a blank image of the requested size and format.
// Settings (system properties): wms.port (default 0 = any free port), wms.versions (default "1.1.1,1.1.0"),
// wms.layers (default "world").
package standin.wms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class WmsServer {

    private final HttpServer http;
    private final List<String> versions;
    private final String[] layers;

    public WmsServer(int port, String versions, String layers) throws IOException {
        this.versions = new ArrayList<String>(Arrays.asList(versions.split("\\s*,\\s*")));
        this.versions.sort(Comparator.comparing(WmsServer::versionKey));
        this.layers = layers.split("\\s*,\\s*");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/wms", this::handle);
        http.start();
    }

    public static WmsServer fromSettings() throws IOException {
        return new WmsServer(Integer.getInteger("wms.port", 0), System.getProperty("wms.versions", "1.1.1,1.1.0"),
                System.getProperty("wms.layers", "world"));
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/wms";
    }

    public void stop() {
        http.stop(0);
    }

    private static String versionKey(String v) {
        StringBuilder sb = new StringBuilder();
        for (String p : v.split("\\.")) {
            sb.append(String.format("%03d", Integer.parseInt(p)));
        }
        return sb.toString();
    }

    /** WMS negotiation: the highest supported version not above the asked one, else the lowest supported. */
    String answerVersion(String asked) {
        String answer = versions.get(0);
        for (String v : versions) {
            if (asked != null && versionKey(v).compareTo(versionKey(asked)) <= 0) {
                answer = v;
            }
        }
        return asked == null ? versions.get(versions.size() - 1) : answer;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq).toUpperCase(),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String request = q.getOrDefault("REQUEST", "");
        String asked = q.containsKey("VERSION") ? q.get("VERSION") : q.get("WMTVER");
        if (request.equalsIgnoreCase("GetCapabilities")) {
            send(ex, 200, "application/vnd.ogc.wms_xml", capabilities(answerVersion(asked)).getBytes(StandardCharsets.UTF_8));
        } else if (request.equalsIgnoreCase("GetMap") || request.equalsIgnoreCase("Map")) {
            String format = q.getOrDefault("FORMAT", "image/png");
            // Only WIDTH, HEIGHT and FORMAT are used. LAYERS, BBOX, the reference system and
            // STYLES are ignored, and the image stays all black. A FORMAT that ImageIO cannot
            // write makes ImageIO.write return false, so an empty 200 body goes out. A WMS that
            // follows the standard draws the named layers over the box and reports unknown layers
            // or formats as service exceptions.
            BufferedImage img = new BufferedImage(Integer.parseInt(q.getOrDefault("WIDTH", "256")),
                    Integer.parseInt(q.getOrDefault("HEIGHT", "256")), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format.substring(format.indexOf('/') + 1), out);
            send(ex, 200, format, out.toByteArray());
        } else {
            String report = "<ServiceExceptionReport><ServiceException code=\"OperationNotSupported\">" + request
                    + "</ServiceException></ServiceExceptionReport>";
            send(ex, 200, "application/vnd.ogc.se_xml", report.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String capabilities(String version) {
        boolean v13 = version.equals("1.3.0");
        String root = v13 ? "WMS_Capabilities" : "WMT_MS_Capabilities";
        StringBuilder layerXml = new StringBuilder();
        for (String l : layers) {
            layerXml.append("<Layer><Name>").append(l).append("</Name><Title>").append(l).append("</Title></Layer>");
        }
        String online = "<DCPType><HTTP><Get><OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\""
                + url() + "?\"/></Get></HTTP></DCPType>";
        return "<?xml version=\"1.0\"?><" + root + " version=\"" + version + "\"" + (v13 ? " xmlns=\"http://www.opengis.net/wms\"" : "")
                + "><Service><Name>WMS</Name><Title>Stand-in WMS</Title><Abstract>Blank maps</Abstract></Service>"
                + "<Capability><Request>"
                + "<GetCapabilities><Format>" + (v13 ? "text/xml" : "application/vnd.ogc.wms_xml") + "</Format>" + online + "</GetCapabilities>"
                + "<GetMap><Format>image/png</Format><Format>image/jpeg</Format>" + online + "</GetMap>"
                + "</Request><Exception><Format>" + (v13 ? "XML" : "application/vnd.ogc.se_xml") + "</Format></Exception>"
                + "<Layer><Title>root</Title>" + layerXml + "</Layer></Capability></" + root + ">";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(fromSettings().url());
    }
}
