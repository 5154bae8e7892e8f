<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="fieldIndexes*,async" method="post"/>
<r:json name="indexResponse"/>
