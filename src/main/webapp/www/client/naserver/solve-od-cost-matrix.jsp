<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="origins*,destinations*,barriers*,travelMode*,defaultCutoff,defaultTargetDestinationCount,outSR"/>
<r:json name="odCostMatrixLayer"/>
<r:json name="odCostMatrixResponse"/>
