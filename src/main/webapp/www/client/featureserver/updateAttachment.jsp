<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="attachmentId,attachment,uploadId"/>
<r:json name="updateAttachmentResponse"/>
