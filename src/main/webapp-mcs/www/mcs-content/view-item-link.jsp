<%-- The item reached by its id alone is shown like any item. --%>
<%@ page session="false" %>
<jsp:forward page="view-item.jsp"/>
