<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="replicasResponse" links="true"/>
