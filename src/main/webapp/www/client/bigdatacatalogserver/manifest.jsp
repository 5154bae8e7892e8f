<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="manifest" links="true"/>
