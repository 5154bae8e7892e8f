<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="response" links="true"/>
