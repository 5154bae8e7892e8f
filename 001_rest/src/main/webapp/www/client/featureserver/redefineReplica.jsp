<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaID,replicaServerGen,layers,layerQueries*,geometry*,geometryType,inSR"/>
<r:json name="redefineReplica"/>
