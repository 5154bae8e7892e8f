<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="relationships" links="true"/>
