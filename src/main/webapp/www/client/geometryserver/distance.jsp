<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometry1*,geometry2*,sr,distanceUnit,geodesic"/>
<r:json name="distanceResponse"/>
