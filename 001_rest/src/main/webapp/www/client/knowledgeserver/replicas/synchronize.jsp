<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaId,syncDirection,referenceReplicaId,async"/>
<r:json name="trimChangeLogResponse"/>
