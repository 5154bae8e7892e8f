package com.esri.arcgis.rest.handler.mapserver.wmts;

import static com.esri.arcgis.rest.framework.RestAppTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.rest.framework.RestAppTest;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WMTS GetTile of a cached map, in its key-value and its RESTful form. */
public class MapWMTSHandlerTest {

  static final String WMTS = "/services/Cached/Tiles/MapServer/WMTS";

  @BeforeAll
  static void up() throws Exception {
    RestAppTest.start();
  }

  @Test
  void getTileServesTheCachedTile() throws Exception {
    HttpResponse<String> kvp = get(WMTS + "?service=WMTS&request=GetTile&version=1.0.0&layer=Cached_Tiles&style=default"
        + "&tileMatrixSet=default028mm&tileMatrix=1&TileRow=0&TileCol=1&format=image/png");
    assertEquals(200, kvp.statusCode());
    assertEquals("image/png", kvp.headers().firstValue("Content-Type").orElse(""));
    HttpResponse<String> rest = get(WMTS + "/tile/1.0.0/Cached_Tiles/default/default028mm/1/0/1.png");
    assertEquals(200, rest.statusCode());
    assertEquals(kvp.headers().firstValue("ETag"), rest.headers().firstValue("ETag"));
    // a tile row that is no number is an invalid URL, as in the RESTful form
    assertEquals(400, get(WMTS + "?service=WMTS&request=GetTile&version=1.0.0&layer=Cached_Tiles&style=default"
        + "&tileMatrixSet=default028mm&tileMatrix=1&TileRow=x&TileCol=1&format=image/png").statusCode());
    // only the tile matrix sets and the style the capabilities offer
    assertEquals(400, get(WMTS + "/tile/1.0.0/Cached_Tiles/other/default028mm/1/0/1.png").statusCode());
  }

  @Test
  void capabilitiesOfferTheLayerAndTheCachedLevels() throws Exception {
    HttpResponse<String> caps = get(WMTS + "?service=WMTS&request=GetCapabilities&version=1.0.0");
    assertEquals(200, caps.statusCode(), caps.body());
    String xml = caps.body();
    assertTrue(xml.contains("<ows:Identifier>Cached_Tiles</ows:Identifier>"), xml);
    // the three levels in each tile matrix set that GetTile serves; both encodings; the extent in WGS 84
    for (String set : new String[] { "default028mm", "default", "GoogleMapsCompatible" })
      assertTrue(xml.contains("<TileMatrixSetLink><TileMatrixSet>" + set + "</TileMatrixSet>"), xml);
    assertEquals(9, xml.split("<TileMatrix>").length - 1, xml);
    assertTrue(xml.contains("<MatrixWidth>4</MatrixWidth>") && xml.contains("<ows:Value>KVP</ows:Value>"), xml);
    assertTrue(xml.contains("<ows:LowerCorner>-179.9999885 -85.0</ows:LowerCorner>"), xml);
    assertEquals(xml, get(WMTS + "/1.0.0/WMTSCapabilities.xml").body());
  }
}
