/*
 * Starts the mobile content web app once in an embedded Jetty server on the sample content
 * directory and sends real HTTP requests to it. The server, the base URL and an admin token are
 * static and shared by every test, so the tests depend on the sample data but not on one another.
 * The tests cover folder and item listings, item data and thumbnails, the static stylesheet, and
 * the status codes returned for missing, invalid or under-privileged tokens.
 */
package com.esri.mcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mobile content web app from its real web.xml in an embedded javax container, on the sample
 * content directory, with content open to the ADMINISTER role only.
 */
class McsAppTest {

    /**
     * Item ids present in the sample content: one map item in Maps/Base and one text note; the
     * tests look for them in response bodies.
     */
    private static final String MAP_ITEM = "4f1c0a9e2b7d4c3e9a8b6d5e4f3a2b1c";
    private static final String NOTE_ITEM = "9a8b7c6d5e4f40312a1b2c3d4e5f6071";

    private static Server server;
    private static String base;
    private static String token;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Both system properties are read by the web app, so they must be set before the server
        // starts; stop clears them afterwards.
        System.setProperty("FileSystemStoreImpl.content.base.loc", new File("src/main/resources/mcs-sample").getAbsolutePath());
        System.setProperty("content.security.roles", "ADMINISTER");
        // In Jetty, port 0 lets the operating system pick a free port; the real port is read back
        // from the connector when the base URL is built.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/mcs");
        webapp.setResourceBase("src/main/webapp-mcs");
        // 028 runs on JAX-RS 1, which the test class path leaves out (the Docker client needs JAX-RS 2):
        // the web app loads those jars and its own classes itself, as from its WEB-INF
        webapp.setExtraClasspath(new File("target/classes").getAbsolutePath() + "," + System.getProperty("mcs.jaxrs1.classpath"));
        // In Jetty, a leading '-' removes javax.ws.rs from the system classes, so the web app
        // loads those classes from its own extra class path instead of the server's.
        webapp.getSystemClassMatcher().add("-javax.ws.rs.");
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/mcs";
        // The regex keeps only the token value from the JSON reply; if the reply held no token,
        // replaceAll would leave the whole body unchanged.
        token = get("/admin/generateToken?username=admin&password=admin123").body().replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        System.clearProperty("FileSystemStoreImpl.content.base.loc");
        System.clearProperty("content.security.roles");
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> getWithToken(String path) throws Exception {
        // Uses '&' when the path already has a query string and '?' when it does not, so the token
        // is always added as a query parameter.
        return get(path + (path.contains("?") ? "&" : "?") + "token=" + token);
    }

    @Test
    void homeRedirectsToContent() throws Exception {
        HttpResponse<String> res = getWithToken("/");
        // The home page answers 303 See Other with a Location header that ends in /mcs/content.
        assertEquals(303, res.statusCode());
        assertTrue(res.headers().firstValue("Location").orElse("").endsWith("/mcs/content"));
    }

    @Test
    void listsRootFoldersAndFoldersOfARoot() throws Exception {
        // Listing the root gives the folder names, while a named root gives its sub-folders with
        // labels; a root that does not exist answers 404.
        assertEquals("{\"folders\":[{\"name\":\"Maps\"},{\"name\":\"Notes\"}]}", getWithToken("/content?f=json").body());
        assertEquals("{\"username\":\"Maps\",\"currentFolder\":null,\"folders\":[{\"name\":\"Base\",\"label\":\"Base\"}]}",
                getWithToken("/content/Maps?f=json").body());
        assertEquals(404, getWithToken("/content/Nope?f=json").statusCode());
    }

    @Test
    void listsAllItemsAndItemsOfAFolder() throws Exception {
        String all = getWithToken("/content/allItems?f=json").body();
        assertTrue(all.contains(MAP_ITEM) && all.contains(NOTE_ITEM), all);
        // The type filter carries a space, written as %20, and must exclude the map item while
        // keeping the note.
        String notes = getWithToken("/content/allItems?f=json&type=Text%20Note").body();
        assertTrue(notes.contains(NOTE_ITEM) && !notes.contains(MAP_ITEM), notes);
        String items = getWithToken("/content/Maps/Base?f=json").body();
        assertTrue(items.contains("\"item\":\"city.tpk\"") && items.contains("\"type\":\"Tile Package\"")
                && items.contains("\"extent\":[[-117.2,34.0],[-117.1,34.1]]"), items);
    }

    @Test
    void showsOneItem() throws Exception {
        assertTrue(getWithToken("/content/Maps/Base/items/" + MAP_ITEM + "?f=json").body().contains("\"title\":\"City centre\""));
        assertTrue(getWithToken("/content/items/" + NOTE_ITEM + "?f=json").body().contains("\"itemType\":\"Text\""));
    }

    @Test
    void servesItemInfoDataAndThumbnail() throws Exception {
        assertTrue(getWithToken("/content/items/" + NOTE_ITEM + "/info/iteminfoxml").body().contains("<title>Field notes</title>"));
        HttpResponse<String> data = getWithToken("/content/items/" + NOTE_ITEM + "/data");
        assertEquals("Hydrant 12 checked, no leaks.\n", data.body());
        assertTrue(data.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        HttpResponse<String> thumbnail = getWithToken("/content/items/" + MAP_ITEM + "/info/thumbnail/thumbnail.png");
        assertEquals("image/png", thumbnail.headers().firstValue("Content-Type").orElse(""));
        // An unknown item id such as ffff answers 204 No Content for both data and item info, not
        // 404.
        assertEquals(204, getWithToken("/content/items/ffff/data").statusCode());
        assertEquals(204, getWithToken("/content/items/ffff/info/iteminfoxml").statusCode());
    }

    @Test
    void servesThePagesStylesheetWithoutAToken() throws Exception {
        // The stylesheet path is requested with no token and still answers 200 with a text/css
        // content type.
        HttpResponse<String> css = get(com.esri.mcs.web.Constants.STATIC_CSS_PATH);
        assertEquals(200, css.statusCode());
        assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
    }

    @Test
    void contentNeedsAValidTokenOfAPermittedRole() throws Exception {
        // A missing token and a token with an extra character both answer 499.
        assertEquals(499, get("/content?f=json").statusCode());
        assertEquals(499, get("/content?f=json&token=" + token + "x").statusCode());
        String viewer = get("/admin/generateToken?username=viewer&password=viewer123").body().replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
        // The viewer's token is valid, but its role is not the only permitted one (ADMINISTER), so
        // it gets 403; a wrong password when asking for a token gets 401.
        assertEquals(403, get("/content?f=json&token=" + viewer).statusCode());
        assertEquals(401, get("/admin/generateToken?username=viewer&password=wrong").statusCode());
        assertEquals(200, getWithToken("/content?f=json").statusCode());
    }
}
