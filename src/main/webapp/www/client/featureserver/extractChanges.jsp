<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="layers,layerQueries*,layerServerGens*,serverGens,returnInserts,returnUpdates,returnDeletes,returnIdsOnly,returnExtentOnly,returnAttachments,geometry*,geometryType,inSR,outSR,dataFormat"/>
<r:json name="extractChangesResponse"/>
