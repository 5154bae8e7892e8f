<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaName,layers,layerQueries*,geometry*,geometryType,inSR,replicaSR,transportType,returnAttachments,returnAttachmentsDataByUrl,async,syncModel,dataFormat,replicaOptions*" method="post"/>
<r:json name="createReplicaResponse"/>
