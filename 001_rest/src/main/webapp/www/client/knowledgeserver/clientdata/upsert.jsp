<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="clientData*"/>
<r:json name="upsertClientDataResponse"/>
