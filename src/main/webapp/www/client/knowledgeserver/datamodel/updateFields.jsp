<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="properties*,async" method="post"/>
<r:json name="fieldsResponse"/>
