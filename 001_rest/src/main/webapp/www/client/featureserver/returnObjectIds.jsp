<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="objectIds"/>
<r:json name="response"/>
