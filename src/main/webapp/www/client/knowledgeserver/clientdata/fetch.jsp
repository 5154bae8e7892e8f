<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="keys"/>
<r:json name="fetchClientDataResponse"/>
