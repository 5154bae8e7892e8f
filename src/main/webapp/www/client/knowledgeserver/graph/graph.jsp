<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="query,search,applyEdits,reserveObjectIds"/>
