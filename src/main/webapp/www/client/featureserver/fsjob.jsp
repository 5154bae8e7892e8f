<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="jobInfo" links="true"/>
