<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="project,simplify,buffer,areasAndLengths,lengths,labelPoints,convexHull,densify,generalize,offset,union,intersect,difference,cut,reshape,trimExtend,autoComplete,distance,relation,findTransformations,fromGeoCoordinateString,toGeoCoordinateString"/>
<r:json name="serviceInfo" links="true"/>
