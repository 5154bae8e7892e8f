<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="json*,async" method="post"/>
<r:json name="json"/>
<r:json name="operation"/>
<r:json name="updateDefinition"/>
<r:json name="updateFeature"/>
