<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rules*,async" method="post"/>
<r:json name="constraintRulesResponse"/>
