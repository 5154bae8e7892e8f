<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="fromGeometry*,toGeometry*,fromGeometryType,toGeometryType,objectIds,where*,maxCount"/>
<r:json name="findResponse"/>
