<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="ics" links="true"/>
