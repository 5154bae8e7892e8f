<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterId,spatialReference*"/>
<r:json name="jsonResponse"/>
