<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="?f=kmz"/>
<r:json name="serviceInfo" links="true"/>
