<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="polylines*,trimExtendTo*,extendHow,sr"/>
<r:json name="trimExtendResponse"/>
