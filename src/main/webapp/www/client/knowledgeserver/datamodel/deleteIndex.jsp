<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="fieldIndexNames,async" method="post"/>
<r:json name="indexResponse"/>
