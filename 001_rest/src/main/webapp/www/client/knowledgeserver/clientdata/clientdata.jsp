<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="clientDataKeysResponse" links="true"/>
