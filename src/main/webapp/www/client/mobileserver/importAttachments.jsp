<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="replicaID,attachments*"/>
<r:json name="importAttachments Response" links="true"/>
