<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="domainsResponse" links="true"/>
