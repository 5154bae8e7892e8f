<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="create,synchronize,trimChangeLog,unregister"/>
<r:json name="replicasResponse" links="true"/>
