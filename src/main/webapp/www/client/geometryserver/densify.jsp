<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,sr,maxSegmentLength,lengthUnit,geodesic"/>
<r:json name="densifyResponse"/>
