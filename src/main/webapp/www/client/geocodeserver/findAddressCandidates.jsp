<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="SingleLine,Address,City,Region,Postal,CountryCode,outFields,maxLocations,outSR,searchExtent,location,distance,category,forStorage"/>
<r:json name="findAddressCandidatesResponse"/>
