<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaID,layers"/>
<r:json name="exportChangesResponse"/>
