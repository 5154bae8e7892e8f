<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="json*,async" method="post"/>
<r:json name="generateMapServiceDefinition"/>
<r:json name="json"/>
<r:json name="operation"/>
<r:json name="updateDefinition"/>
