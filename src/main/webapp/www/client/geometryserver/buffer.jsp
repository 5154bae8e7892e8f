<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,inSR,outSR,bufferSR,distances,unit,unionResults,geodesic"/>
<r:json name="bufferResponse"/>
