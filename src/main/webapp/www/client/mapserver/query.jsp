<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="where*,text,objectIds,time,geometry*,geometryType,inSR,spatialRel,distance,units,relationParam,outFields=*,returnGeometry=true,maxAllowableOffset,geometryPrecision,outSR,havingClause,returnIdsOnly,returnCountOnly,returnExtentOnly,orderByFields,groupByFieldsForStatistics,outStatistics*,returnZ,returnM,returnDistinctValues,resultOffset,resultRecordCount,returnTrueCurves,sqlFormat"/>
<r:json name="queryResponse"/>
