<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="replicas" links="true"/>
