<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="dynamicLegend" links="true"/>
