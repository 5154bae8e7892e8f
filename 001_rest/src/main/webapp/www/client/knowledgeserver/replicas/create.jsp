<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="requestedReplicaName,replicaDefinition*,async"/>
<r:json name="createReplicaResponse"/>
