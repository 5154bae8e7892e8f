<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="replicaInfo" links="true"/>
