<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterIds,properties*"/>
<r:json name="updateResponse"/>
