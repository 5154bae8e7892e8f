<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaID" method="post"/>
<r:json name="unregisterReplicaResponse"/>
