<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="networkService" links="true"/>
