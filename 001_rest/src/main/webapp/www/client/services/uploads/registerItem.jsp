<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="itemName,description"/>
<r:json name="registerResponse"/>
