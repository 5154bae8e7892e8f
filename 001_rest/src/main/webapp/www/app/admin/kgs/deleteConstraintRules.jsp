<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="constraintRulesResponse" links="true"/>
