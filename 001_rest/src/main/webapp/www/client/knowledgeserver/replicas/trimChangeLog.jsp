<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaId,async"/>
<r:json name="trimChangeLogResponse"/>
