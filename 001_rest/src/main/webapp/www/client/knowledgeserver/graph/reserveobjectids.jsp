<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="count"/>
<r:json name="response"/>
