<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="self" links="true"/>
