<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="multiDimensionalInfo" links="true"/>
