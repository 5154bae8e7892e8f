<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="queryDataModel,syncDataModel,edit,domains,searchIndex"/>
