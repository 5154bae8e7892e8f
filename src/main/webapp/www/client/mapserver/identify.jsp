<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometry*,geometryType,sr,layerDefs*,time,layerTimeOptions*,layers,tolerance,mapExtent,imageDisplay,returnGeometry,maxAllowableOffset,geometryPrecision,dynamicLayers*,returnZ,returnM,gdbVersion,returnUnformattedValues,returnFieldName"/>
<r:json name="identifyResponse"/>
