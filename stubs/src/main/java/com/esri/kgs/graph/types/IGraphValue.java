// Stand-in for a knowledge graph value (com.esri.kgs.graph.types.IGraphValue, platform code not in this repository).
package com.esri.kgs.graph.types;



public interface IGraphValue { Object getValue(); }
