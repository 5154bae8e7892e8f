<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaId,async" method="post"/>
<r:json name="trimChangeLogResponse"/>
