<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="broadcastUrl" links="true"/>
<r:json name="serviceInfo" links="true"/>
