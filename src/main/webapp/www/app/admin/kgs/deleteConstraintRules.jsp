<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="names,async" method="post"/>
<r:json name="constraintRulesResponse"/>
