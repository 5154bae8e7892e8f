<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="contingentValues" links="true"/>
