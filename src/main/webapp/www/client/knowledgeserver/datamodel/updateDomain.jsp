<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="domains*,async" method="post"/>
<r:json name="domainsResponse"/>
