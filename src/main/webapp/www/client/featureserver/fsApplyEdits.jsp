<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="edits*,gdbVersion,rollbackOnFailure,useGlobalIds,returnEditMoment,async" method="post"/>
<r:json name="applyEditsResponse"/>
