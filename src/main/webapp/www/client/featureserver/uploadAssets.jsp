<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="assets*"/>
<r:json name="response"/>
