<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="serviceProperties" links="true"/>
