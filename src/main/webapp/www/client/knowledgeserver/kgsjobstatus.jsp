<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="jobStatus" links="true"/>
