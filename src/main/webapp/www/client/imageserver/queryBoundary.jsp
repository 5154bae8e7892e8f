<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="mosaicRule*,outSR"/>
<r:json name="queryBoundaryResponse"/>
