<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="templates*"/>
<r:json name="addResponse"/>
