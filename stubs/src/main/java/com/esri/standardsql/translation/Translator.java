// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.translation;

import com.esri.standardsql.query.QueryNode;

/** Turns a query tree into a back end's query. */
public interface Translator<T> {

    T translate(QueryNode root);
}
