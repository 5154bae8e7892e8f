<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometry*,geometryType,mosaicRule*,renderingRule*,renderingRules*,pixelSize,time,returnGeometry,returnCatalogItems,maxItemCount"/>
<r:json name="identifyResponse"/>
