<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="sr,strings*,conversionType,conversionMode"/>
<r:json name="fromGeoCoordinateStringResponse"/>
