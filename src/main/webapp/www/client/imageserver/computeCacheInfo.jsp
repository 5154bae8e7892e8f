<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="renderingRule*"/>
<r:json name="computeCacheInfoResponse"/>
