<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="objectIds,relationshipId,outFields,definitionExpression*,returnGeometry,maxAllowableOffset,geometryPrecision,outSR,gdbVersion,returnZ,returnM"/>
<r:json name="queryRelatedRecordsResponse"/>
