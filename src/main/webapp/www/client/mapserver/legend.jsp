<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="dynamicLayers*,size,dpi"/>
<r:json name="legend"/>
