<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="colormap" links="true"/>
