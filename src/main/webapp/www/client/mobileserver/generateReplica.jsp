<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaName,layers,geometry*,geometryType,inSR,transportType"/>
<r:json name="generateReplicaResponse"/>
