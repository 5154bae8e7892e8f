<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="bandIds,renderingRule*"/>
<r:json name="legend"/>
