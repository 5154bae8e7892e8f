<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterId,geometry*"/>
<r:json name="computeTiePointsResponse"/>
