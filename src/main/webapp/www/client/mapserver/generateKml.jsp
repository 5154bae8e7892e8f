<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="docName,layers,layerOptions"/>
<r:json name="geogInitExtent"/>
<r:json name="mapserver.generateKmlOptions"/>
<r:json name="serviceInfo"/>
