<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,geometry*,sr"/>
<r:json name="intersectResponse"/>
