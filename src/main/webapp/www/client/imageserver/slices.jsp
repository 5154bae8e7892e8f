<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="slices" links="true"/>
