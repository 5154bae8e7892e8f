<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="where*,objectIds,time,geometry*,geometryType,inSR,spatialRel"/>
<r:json name="queryGPSInfoResponse"/>
