<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="objectIds" method="post"/>
<r:json name="response"/>
