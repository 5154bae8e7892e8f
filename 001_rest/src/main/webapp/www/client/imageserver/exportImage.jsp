<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="bbox,bboxSR,size,imageSR,time,format,pixelType,noData,noDataInterpretation,interpolation,compression,compressionQuality,bandIds,mosaicRule*,renderingRule*"/>
<r:json name="exportResponse"/>
