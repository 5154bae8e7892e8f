<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="domainNames,async"/>
<r:json name="domainsResponse"/>
