<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="imageToMapMultirayResponse" links="true"/>
