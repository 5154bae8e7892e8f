<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="queryDataElements" links="true"/>
