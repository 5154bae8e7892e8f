<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="clientData*" method="post"/>
<r:json name="upsertClientDataResponse"/>
