<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="replicaDefinitionResponse" links="true"/>
