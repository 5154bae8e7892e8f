<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaID,changes*"/>
<r:json name="importChangesResponse"/>
