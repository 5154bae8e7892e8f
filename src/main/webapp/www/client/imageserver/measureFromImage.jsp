<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterId,geometry*,geometryType,measureOperation"/>
<r:json name="measureFromImageResponse"/>
