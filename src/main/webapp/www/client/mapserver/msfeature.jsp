<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="featureResponse" links="true"/>
