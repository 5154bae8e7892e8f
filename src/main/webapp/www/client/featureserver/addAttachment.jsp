<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="attachment,uploadId"/>
<r:json name="addAttachmentResponse"/>
