<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="serverGen" links="true"/>
