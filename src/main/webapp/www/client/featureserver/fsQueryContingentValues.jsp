<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="layers,domainDictionaries,layerDefs*"/>
<r:json name="queryContingentValuesResponse"/>
