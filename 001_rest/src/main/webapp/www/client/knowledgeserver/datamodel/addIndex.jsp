<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="fieldIndexes*,async"/>
<r:json name="indexResponse"/>
