<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="file,description"/>
<r:json name="uploadResponse"/>
