<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rules*,async"/>
<r:json name="constraintRulesResponse"/>
