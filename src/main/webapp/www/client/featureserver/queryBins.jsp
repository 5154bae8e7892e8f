<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="where*,bin*,outStatistics*,orderBy,lowerBoundaryAlias,upperBoundaryAlias,returnDistributionParameters,outSR"/>
<r:json name="response"/>
