<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="domains*,async"/>
<r:json name="domainsResponse"/>
