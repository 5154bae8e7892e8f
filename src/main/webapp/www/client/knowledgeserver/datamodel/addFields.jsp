<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="propertyFilter*,properties*,async" method="post"/>
<r:json name="fieldsResponse"/>
