<%-- The item reached by its id alone is shown like any item. --%>
<jsp:forward page="view-item.jsp"/>
