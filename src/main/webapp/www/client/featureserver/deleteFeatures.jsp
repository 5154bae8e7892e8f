<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="objectIds,where*,geometry*,geometryType,inSR,spatialRel,gdbVersion,rollbackOnFailure,returnEditMoment" method="post"/>
<r:json name="deleteFeaturesResponse"/>
