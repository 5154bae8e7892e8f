<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="query*"/>
<r:json name="queryInfoResponse"/>
