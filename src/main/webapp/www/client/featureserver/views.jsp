<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="views" links="true"/>
