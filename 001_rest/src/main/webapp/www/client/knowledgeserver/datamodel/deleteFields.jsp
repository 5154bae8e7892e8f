<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="propertyNames,async"/>
<r:json name="fieldsResponse"/>
