<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="addresses*,outSR,category,sourceCountry,matchOutOfRange,langCode,locationType"/>
<r:json name="geocodeAddressesResponse"/>
