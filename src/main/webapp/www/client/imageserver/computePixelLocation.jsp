<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterId,geometries*"/>
<r:json name="jsonResponse"/>
