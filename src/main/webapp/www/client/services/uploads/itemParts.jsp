<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="getItemPartsResponse" links="true"/>
