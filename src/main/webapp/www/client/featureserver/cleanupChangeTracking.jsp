<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="layers,retentionPeriod,retentionPeriodUnits,minServerGen,replicaId,async" method="post"/>
<r:json name="cleanupResponse"/>
