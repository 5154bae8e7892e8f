<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="svgImage*"/>
<r:json name="generateSymbolResponse"/>
