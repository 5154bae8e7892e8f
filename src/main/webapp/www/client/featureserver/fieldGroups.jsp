<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="fieldGroups" links="true"/>
