<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="sr,coordinates*,conversionType,conversionMode,numOfDigits,rounding,addSpaces"/>
<r:json name="toGeoCoordinateStringResponse"/>
