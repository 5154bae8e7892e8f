<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="itemInfo" links="true"/>
