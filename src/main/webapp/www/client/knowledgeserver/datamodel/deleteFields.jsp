<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="propertyNames,async" method="post"/>
<r:json name="fieldsResponse"/>
