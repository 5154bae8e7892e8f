<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="incidents*,facilities*,barriers*,travelMode*,defaultTargetFacilityCount,travelDirection,returnCFRoutes,outSR"/>
<r:json name="closestFacilityLayer"/>
<r:json name="closestFacilityResponse"/>
