<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaIds,unregisterAll,async" method="post"/>
<r:json name="unregisterReplicaResponse"/>
