<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="inSR,outSR,extentOfInterest,numOfResults"/>
<r:json name="findTransformationsResponse"/>
