<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ include file="gpform.jspf" %>
