<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterIds,properties*" method="post"/>
<r:json name="updateResponse"/>
