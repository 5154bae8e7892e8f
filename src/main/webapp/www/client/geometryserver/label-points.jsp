<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="polygons*,sr"/>
<r:json name="labelPointsResponse"/>
