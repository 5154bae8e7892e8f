<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="where*,calcExpression*,sqlFormat,rollbackOnFailure"/>
<r:json name="response"/>
