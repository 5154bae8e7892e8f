<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="serviceInfo" links="true"/>
