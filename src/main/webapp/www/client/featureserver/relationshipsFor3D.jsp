<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="relationshipsFor3D" links="true"/>
