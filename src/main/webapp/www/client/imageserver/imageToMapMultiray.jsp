<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterIds,geometries*,outSR"/>
<r:json name="imageToMapMultirayResponse"/>
