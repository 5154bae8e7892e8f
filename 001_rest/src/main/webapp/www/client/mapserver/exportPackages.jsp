<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="exportPackagesResponse" links="true"/>
