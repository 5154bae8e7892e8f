<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="sensor" links="true"/>
