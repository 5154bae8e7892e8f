<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="icsToPixel" links="true"/>
