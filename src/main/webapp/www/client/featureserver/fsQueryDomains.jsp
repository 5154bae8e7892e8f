<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="layers"/>
<r:json name="queryDomainsResponse"/>
