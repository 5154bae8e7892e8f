<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="generateSymbol,generateImage"/>
<r:json name="serviceInfo" links="true"/>
