<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="attachmentOnly,async" method="post"/>
<r:json name="json"/>
<r:json name="operation"/>
<r:json name="updateDefinition"/>
