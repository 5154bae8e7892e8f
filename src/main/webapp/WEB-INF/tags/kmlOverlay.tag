<%-- A KML ground overlay of an image over a geographic box; refresh="true" asks the image again for each view (bbox and size). --%>
<%@ tag body-content="empty" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="org.json.JSONObject,com.esri.arcgis.rest.framework.util.RUtil" %>
<%@ attribute name="name" required="true" %>
<%@ attribute name="href" required="true" %>
<%@ attribute name="extent" type="org.json.JSONObject" %>
<%@ attribute name="refresh" type="java.lang.Boolean" %>
<%@ attribute name="region" type="java.lang.Boolean" %>
<%
  JSONObject e = extent == null ? new JSONObject() : extent;
  String box = "<north>" + e.optDouble("ymax", 90) + "</north><south>" + e.optDouble("ymin", -90) + "</south><east>" + e.optDouble("xmax", 180)
    + "</east><west>" + e.optDouble("xmin", -180) + "</west>";
  StringBuilder sb = new StringBuilder("<GroundOverlay><name>").append(RUtil.encodeHtml(name)).append("</name>");
  if (Boolean.TRUE.equals(region))
    sb.append("<Region><LatLonAltBox>").append(box).append("</LatLonAltBox><Lod><minLodPixels>128</minLodPixels><maxLodPixels>-1</maxLodPixels></Lod></Region>");
  sb.append("<Icon><href>").append(RUtil.encodeHtml(href)).append("</href>");
  if (Boolean.TRUE.equals(refresh))
    sb.append("<viewRefreshMode>onStop</viewRefreshMode><viewBoundScale>1</viewBoundScale>")
      .append("<viewFormat>bbox=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]&amp;size=[horizPixels],[vertPixels]</viewFormat>");
  out.write(sb.append("</Icon><LatLonBox>").append(box).append("</LatLonBox></GroundOverlay>").toString());
%>
