<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="layerDefs*,geometry*,geometryType,inSR,spatialRel,time,outSR,returnGeometry,maxAllowableOffset,geometryPrecision,returnIdsOnly,returnCountOnly,returnZ,returnM"/>
<r:json name="queryResponse"/>
