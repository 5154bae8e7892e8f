<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="dynamicLayer" links="true"/>
