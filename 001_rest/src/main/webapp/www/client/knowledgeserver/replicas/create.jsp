<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="createReplicaResponse" links="true"/>
