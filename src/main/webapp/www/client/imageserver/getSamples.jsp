<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometry*,geometryType,sampleDistance,sampleCount,mosaicRule*,pixelSize,returnFirstValueOnly,interpolation,outFields,sliceId"/>
<r:json name="getSamplesResponse"/>
