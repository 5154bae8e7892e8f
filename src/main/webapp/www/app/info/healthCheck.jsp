<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="healthCheckResponse" links="true"/>
