<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="propertyFilter*,properties*,async"/>
<r:json name="fieldsResponse"/>
