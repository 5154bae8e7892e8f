<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="requestedReplicaName,replicaDefinition*,async" method="post"/>
<r:json name="createReplicaResponse"/>
