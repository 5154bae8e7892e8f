<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="gpInput" links="true"/>
<r:json name="taskInfo" links="true"/>
