<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="properties*,async"/>
<r:json name="fieldsResponse"/>
