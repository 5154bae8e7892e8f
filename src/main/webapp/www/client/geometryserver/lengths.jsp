<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="polylines*,sr,lengthUnit,calculationType,geodesic"/>
<r:json name="lengthsResponse"/>
