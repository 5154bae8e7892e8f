<%-- A map service: its description with links to its layers and tables, and its operations. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest" %><%
  RRequest rreq = RRequest.getInstance(request);
  String ops = "layers,legend,export?bbox=,identify,find";
  if (Boolean.TRUE.equals(rreq.get("supportsKMLExtension")))
    ops += ",generateKml";
%><r:ops names="<%= ops %>"/>
<r:ops label="Other formats" names="?f=kmz,?f=jsapi"/>
<r:json name="serviceInfo" links="true"/>
<r:json name="supportedExtensions" label="Supported Extensions"/>
