<%-- exportTiles of a cached map service: the export form (compression only where the handler offers it), then the submitted job. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest" %><%
  RRequest rreq = RRequest.getInstance(request);
  String fields = "tilePackage,exportBy,levels,exportExtent,areaOfInterest*,polygon*,optimizeTilesForSize,storageFormatType";
  if (Boolean.TRUE.equals(rreq.get("showCompressionOptions")))
    fields += ",compressionQuality";
%><r:form fields="<%= fields %>"/>
<r:json name="exportTilesResponse"/>
<r:json name="taskInfo" label="Task"/>
