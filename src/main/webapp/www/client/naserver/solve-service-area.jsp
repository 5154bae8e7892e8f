<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="facilities*,barriers*,travelMode*,defaultBreaks,travelDirection,outputPolygons,outSR"/>
<r:json name="serviceAreaLayer"/>
<r:json name="serviceAreaResponse"/>
