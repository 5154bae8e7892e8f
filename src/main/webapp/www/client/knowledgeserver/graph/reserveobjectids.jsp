<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="typeName,requestedCount" method="post"/>
<r:json name="response"/>
