<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="attachmentInfosResponse" links="true"/>
