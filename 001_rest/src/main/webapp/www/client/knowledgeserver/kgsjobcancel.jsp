<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="jobCancelResponse" links="true"/>
