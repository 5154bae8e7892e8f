<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="descriptions*,mosaicRule*,renderingRule*,pixelSize"/>
<r:json name="computeClassStatisticsResponse"/>
