<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="sourceTableName,appendItemId,appendUploadId,appendUploadFormat,layerMappings*,fieldMappings*,upsert,skipUpdates,useGlobalIds,updateGeometry,rollbackOnFailure,async"/>
<r:json name="response"/>
