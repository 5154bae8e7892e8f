<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="bbox,size,dpi,imageSR,bboxSR,format,layerDefs*,layers,transparent,time,layerTimeOptions*,dynamicLayers*,gdbVersion,mapScale,rotation"/>
<r:json name="exportResponse"/>
