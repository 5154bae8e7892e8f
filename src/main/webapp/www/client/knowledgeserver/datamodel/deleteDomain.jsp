<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="domainNames,async" method="post"/>
<r:json name="domainsResponse"/>
