<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="keys" method="post"/>
<r:json name="deleteClientDataResponse"/>
