<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="adds*,updates*,deletes,gdbVersion,rollbackOnFailure,useGlobalIds,attachments*,returnEditMoment,trueCurveClient" method="post"/>
<r:json name="applyEditsResponse"/>
