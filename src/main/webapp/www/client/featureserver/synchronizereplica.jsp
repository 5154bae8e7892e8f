<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaID,replicaServerGen,transportType,closeReplica,returnIdsForAdds,edits*,returnAttachmentsDataByUrl,async,syncDirection,syncLayers*" method="post"/>
<r:json name="synchronizeReplica"/>
