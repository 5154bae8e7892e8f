<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="assetHashes,assetNames"/>
<r:json name="response"/>
