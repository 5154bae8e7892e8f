<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaId,syncDirection,referenceReplicaId,async" method="post"/>
<r:json name="trimChangeLogResponse"/>
