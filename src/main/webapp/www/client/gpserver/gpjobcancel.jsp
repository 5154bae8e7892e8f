<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields=""/>
<r:json name="jobCancelResponse"/>
