<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="text,outFields,maxLocations,outSR,bbox,location,distance"/>
<r:json name="findResponse"/>
