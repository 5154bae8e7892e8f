<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="exportImage?bbox=,query,identify,measure,computeHistograms,computeStatisticsHistograms,getSamples,legend,rasterAttributeTable,histograms,statistics,keyProperties,download,find"/>
<r:json name="serviceInfo" links="true"/>
<r:json name="viewId" links="true"/>
