<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometry*,geometryType,mosaicRule*,renderingRule*,pixelSize,time"/>
<r:json name="computeStatisticsHistogramsResponse"/>
