<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="fromGeometry*,toGeometry*,geometryType,measureOperation,mosaicRule*,pixelSize,linearUnit,angularUnit,areaUnit"/>
<r:json name="measureResponse"/>
