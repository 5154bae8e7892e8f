<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="openCypherQuery*,bindParameters*,outputSpatialReference"/>
<r:json name="queryResponse"/>
