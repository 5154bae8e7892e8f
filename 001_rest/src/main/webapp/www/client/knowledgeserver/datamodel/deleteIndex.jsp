<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="fieldIndexNames,async"/>
<r:json name="indexResponse"/>
