<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="json" links="true"/>
