<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="stops*,barriers*,polylineBarriers*,polygonBarriers*,travelMode*,returnDirections,returnRoutes,returnStops,outSR,findBestSequence,preserveFirstStop,preserveLastStop,startTime"/>
<r:json name="routeLayer"/>
<r:json name="solveResponse"/>
