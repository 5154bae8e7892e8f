<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="where*,objectIds,time,geometry*,geometryType,inSR,spatialRel,topFilter*,outFields,returnGeometry,outSR,orderByFields,returnIdsOnly,returnCountOnly"/>
<r:json name="queryResponse"/>
