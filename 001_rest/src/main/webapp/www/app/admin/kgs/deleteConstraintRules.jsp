<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="names,async"/>
<r:json name="constraintRulesResponse"/>
