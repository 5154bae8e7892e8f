<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="searchQuery,typeCategoryFilter,typeNames,returnSearchContext,start,num"/>
<r:json name="searchResponse"/>
