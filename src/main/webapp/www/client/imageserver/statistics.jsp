<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="statistics" links="true"/>
