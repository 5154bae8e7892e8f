<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaIds,unregisterAll,async"/>
<r:json name="unregisterReplicaResponse"/>
