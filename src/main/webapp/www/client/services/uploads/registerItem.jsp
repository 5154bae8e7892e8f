<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="itemName,description" method="post"/>
<r:json name="registerResponse"/>
