<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="locations*,travelMode*,outSR"/>
<r:json name="layer"/>
<r:json name="locateResponse"/>
<r:json name="networkDatasetLayer"/>
