<%-- WMTS 1.0.0 capabilities of a cached map or image service: one layer and the tile matrix sets GetTile serves, each from
     the cache's levels: default028mm (scale denominators of 0.28 mm pixels), default (the cache's scales times the
     service's WMTS scale factor, when it has one) and, for Web Mercator caches, GoogleMapsCompatible; RESTful and KVP URLs. --%>
<%@ page contentType="text/xml; charset=UTF-8" trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="org.json.*,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.handler.util.SRTransformations,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientUrlUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
  JSONObject info = (JSONObject) rreq.get("serviceInfo");
  JSONObject geog = (JSONObject) rreq.get("geogFullExtent");
  Object factor = rreq.get("wmtsScaleFactor");
  double scaleFactor = factor instanceof Number && ((Number) factor).doubleValue() > 0 ? ((Number) factor).doubleValue() : 1;
  String name = rreq.getNamedToken("serviceName");
  String layer = RUtil.encodeHtml(name.replace('/', '_'));
  String url = RUtil.encodeHtml(RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq, name, rreq.getNamedToken("serviceType"), false) + "/WMTS");
  JSONObject tiles = info.optJSONObject("tileInfo") == null ? new JSONObject() : info.getJSONObject("tileInfo");
  JSONObject sr = tiles.optJSONObject("spatialReference") != null ? tiles.getJSONObject("spatialReference") : info.optJSONObject("spatialReference");
  int wkid = sr == null ? 0 : sr.optInt("latestWkid", sr.optInt("wkid"));
  String fmt = tiles.optString("format", "PNG").toLowerCase().startsWith("jp") ? "image/jpeg" : "image/png";
  JSONObject full = info.optJSONObject("fullExtent") == null ? new JSONObject() : info.getJSONObject("fullExtent");
  JSONObject origin = tiles.optJSONObject("origin") == null ? new JSONObject() : tiles.getJSONObject("origin");
  double ox = origin.optDouble("x", full.optDouble("xmin", 0)), oy = origin.optDouble("y", full.optDouble("ymax", 0));
  int cols = tiles.optInt("cols", 256), rows = tiles.optInt("rows", 256);
  JSONArray lods = tiles.optJSONArray("lods") == null ? new JSONArray() : tiles.getJSONArray("lods");
  // without the service's geographic extent, its full extent projected to WGS 84
  double[] box = geog.has("xmin") ? new double[] { geog.getDouble("xmin"), geog.getDouble("ymin"), geog.getDouble("xmax"), geog.getDouble("ymax") }
      : new double[] { full.optDouble("xmin", -180), full.optDouble("ymin", -90), full.optDouble("xmax", 180), full.optDouble("ymax", 90) };
  if (!geog.has("xmin") && wkid != 4326 && !SRTransformations.project(box, 2, wkid, 4326)) box = new double[] { -180, -90, 180, 90 };
  double metersPerUnit = "gcs".equals(rreq.get("spatialReferenceType")) ? 6378137 * 2 * Math.PI / 360 : 1;
  String[] sets = wkid == 3857 ? new String[] { "default028mm", "default", "GoogleMapsCompatible" } : new String[] { "default028mm", "default" };
  String kvp = "<ows:Get xlink:href=\"" + url + "?\"><ows:Constraint name=\"GetEncoding\"><ows:AllowedValues><ows:Value>KVP</ows:Value></ows:AllowedValues></ows:Constraint></ows:Get>";
%><?xml version="1.0" encoding="UTF-8"?>
<Capabilities xmlns="http://www.opengis.net/wmts/1.0" xmlns:ows="http://www.opengis.net/ows/1.1" xmlns:xlink="http://www.w3.org/1999/xlink" version="1.0.0">
<ows:ServiceIdentification><ows:Title><%= RUtil.encodeHtml(name) %></ows:Title><ows:ServiceType>OGC WMTS</ows:ServiceType><ows:ServiceTypeVersion>1.0.0</ows:ServiceTypeVersion></ows:ServiceIdentification>
<ows:OperationsMetadata>
<ows:Operation name="GetCapabilities"><ows:DCP><ows:HTTP><ows:Get xlink:href="<%= url %>/1.0.0/WMTSCapabilities.xml"><ows:Constraint name="GetEncoding"><ows:AllowedValues><ows:Value>RESTful</ows:Value></ows:AllowedValues></ows:Constraint></ows:Get><%= kvp %></ows:HTTP></ows:DCP></ows:Operation>
<ows:Operation name="GetTile"><ows:DCP><ows:HTTP><ows:Get xlink:href="<%= url %>/tile/1.0.0/"><ows:Constraint name="GetEncoding"><ows:AllowedValues><ows:Value>RESTful</ows:Value></ows:AllowedValues></ows:Constraint></ows:Get><%= kvp %></ows:HTTP></ows:DCP></ows:Operation>
</ows:OperationsMetadata>
<Contents>
<Layer><ows:Title><%= RUtil.encodeHtml(name) %></ows:Title><ows:Identifier><%= layer %></ows:Identifier>
<ows:WGS84BoundingBox crs="urn:ogc:def:crs:OGC:2:84"><ows:LowerCorner><%= box[0] + " " + box[1] %></ows:LowerCorner><ows:UpperCorner><%= box[2] + " " + box[3] %></ows:UpperCorner></ows:WGS84BoundingBox>
<Style isDefault="true"><ows:Title>Default Style</ows:Title><ows:Identifier>default</ows:Identifier></Style>
<Format><%= fmt %></Format>
<% for (String set : sets) { %><TileMatrixSetLink><TileMatrixSet><%= set %></TileMatrixSet></TileMatrixSetLink><% } %>
<ResourceURL format="<%= fmt %>" resourceType="tile" template="<%= url %>/tile/1.0.0/<%= layer %>/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}"/>
</Layer>
<% for (String set : sets) { %><TileMatrixSet><ows:Title><%= set %></ows:Title><ows:Identifier><%= set %></ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::<%= wkid %></ows:SupportedCRS><%= set.equals("GoogleMapsCompatible") ? "<WellKnownScaleSet>urn:ogc:def:wkss:OGC:1.0:GoogleMapsCompatible</WellKnownScaleSet>" : "" %>
<% for (int i = 0; i < lods.length(); i++) {
     JSONObject lod = lods.getJSONObject(i);
     double res = lod.optDouble("resolution", 1);
     double denominator = set.equals("default") ? lod.optDouble("scale") * scaleFactor : res * metersPerUnit / 0.00028;
     long width = Math.max(1, (long) Math.ceil((full.optDouble("xmax", ox) - ox) / (cols * res) - 1e-9));
     long height = Math.max(1, (long) Math.ceil((oy - full.optDouble("ymin", oy)) / (rows * res) - 1e-9)); %>
<TileMatrix><ows:Identifier><%= lod.optInt("level", i) %></ows:Identifier><ScaleDenominator><%= denominator %></ScaleDenominator><TopLeftCorner><%= wkid == 4326 ? oy + " " + ox : ox + " " + oy %></TopLeftCorner><TileWidth><%= cols %></TileWidth><TileHeight><%= rows %></TileHeight><MatrixWidth><%= width %></MatrixWidth><MatrixHeight><%= height %></MatrixHeight></TileMatrix>
<% } %></TileMatrixSet>
<% } %></Contents>
<ServiceMetadataURL xlink:href="<%= url %>/1.0.0/WMTSCapabilities.xml"/>
</Capabilities>
