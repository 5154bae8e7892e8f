<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="upsertClientDataResponse" links="true"/>
