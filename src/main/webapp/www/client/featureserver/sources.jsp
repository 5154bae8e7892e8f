<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="sources" links="true"/>
