<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="templateIds"/>
<r:json name="deleteResponse"/>
