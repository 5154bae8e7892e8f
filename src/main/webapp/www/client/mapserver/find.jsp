<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="searchText,contains,searchFields,sr,layers,layerDefs*,returnGeometry,maxAllowableOffset,geometryPrecision,dynamicLayers*,returnZ,returnM,gdbVersion,returnUnformattedValues,returnFieldName"/>
<r:json name="findResponse"/>
