<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="text,location,distance,category,searchExtent,maxSuggestions,countryCode"/>
<r:json name="suggestResponse"/>
