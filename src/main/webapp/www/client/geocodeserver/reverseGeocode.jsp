<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="location,distance,outSR,langCode,locationType,featureTypes,returnIntersection"/>
<r:json name="reverseGeocodeResponse"/>
