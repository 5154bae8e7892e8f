<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,geometryType,mosaicRule*,baseType,constantZ"/>
<r:json name="jsonResponse"/>
