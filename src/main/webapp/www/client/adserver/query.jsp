<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="query*,outFields,resultRecordCount"/>
<r:json name="queryResponse"/>
