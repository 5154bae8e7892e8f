<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="jobResults" links="true"/>
