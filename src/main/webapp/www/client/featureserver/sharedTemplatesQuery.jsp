<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="where*,outFields,templateIds"/>
<r:json name="queryResponse"/>
