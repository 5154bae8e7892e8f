<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="fetchClientDataResponse" links="true"/>
