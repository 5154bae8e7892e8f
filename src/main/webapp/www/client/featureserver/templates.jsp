<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="templatesResponse" links="true"/>
