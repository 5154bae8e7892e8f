<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="file,partId"/>
<r:json name="uploadItemPartResponse"/>
