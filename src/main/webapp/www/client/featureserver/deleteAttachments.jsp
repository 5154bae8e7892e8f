<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="attachmentIds,gdbVersion,rollbackOnFailure"/>
<r:json name="deleteAttachmentsResponse"/>
