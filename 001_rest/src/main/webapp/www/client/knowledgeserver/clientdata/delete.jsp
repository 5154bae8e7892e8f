<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="deleteClientDataResponse" links="true"/>
