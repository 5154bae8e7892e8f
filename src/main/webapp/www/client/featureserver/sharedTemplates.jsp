<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="sharedTemplatesResponse" links="true"/>
