<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaID"/>
<r:json name="unregisterReplicaResponse"/>
