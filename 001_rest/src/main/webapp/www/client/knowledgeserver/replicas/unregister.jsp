<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="unregisterReplicaResponse" links="true"/>
