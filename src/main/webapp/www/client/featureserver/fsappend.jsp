<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="appendItemId,appendUploadId,appendUploadFormat,layerMappings*,upsert,skipUpdates,useGlobalIds,rollbackOnFailure,async"/>
<r:json name="response"/>
