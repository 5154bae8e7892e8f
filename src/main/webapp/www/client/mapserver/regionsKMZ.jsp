<%-- kml/regions of a cached map service: the region's tiles as overlays shown by level of detail, and network links to the
     regions of the next level. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page trimDirectiveWhitespaces="true" pageEncoding="UTF-8" import="java.util.*,org.json.*,com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil,com.esri.arcgis.rest.handler.util.ClientUrlUtil,com.esri.arcgis.rest.handler.mapserver.*" %><%
  RRequest rreq = RRequest.getInstance(request);
  String regions = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq, rreq.getNamedToken("serviceName"), "MapServer", false) + "/kml/regions/";
  Map<int[], TileCell> cells = (Map<int[], TileCell>) rreq.get("tileCells");
  TileGrid grid = (TileGrid) rreq.get("tileGrid");
  JSONObject extent = (JSONObject) rreq.get("regionExtent");
  String name = String.valueOf(rreq.get("regionName"));
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= RUtil.encodeHtml(name) %></name>
<% if (cells != null) for (Map.Entry<int[], TileCell> c : cells.entrySet()) { int[] k = c.getKey(); %><r:kmlOverlay name='<%= k[0] + "-" + k[1] + "-" + k[2] %>' href="<%= c.getValue().getUrl() %>" extent="<%= c.getValue().getGeogEnvelope() %>" region="true"/>
<% }
   if (grid != null) for (int row = grid.getStartRow(); row <= grid.getEndRow(); row++) for (int col = grid.getStartCol(); col <= grid.getEndCol(); col++) {
     TileCell c = grid.getCell(row, col);
     JSONObject e = c == null || c.getGeogEnvelope() == null ? extent : c.getGeogEnvelope();
     String id = grid.getLod().optInt("level") + "-" + row + "-" + col; %><NetworkLink><name><%= id %></name><Region><LatLonAltBox><north><%= e.optDouble("ymax") %></north><south><%= e.optDouble("ymin") %></south><east><%= e.optDouble("xmax") %></east><west><%= e.optDouble("xmin") %></west></LatLonAltBox><Lod><minLodPixels>128</minLodPixels><maxLodPixels>-1</maxLodPixels></Lod></Region><Link><href><%= RUtil.encodeHtml(regions + id + ".kmz") %></href><viewRefreshMode>onRegion</viewRefreshMode></Link></NetworkLink>
<% } %></Document></kml>
