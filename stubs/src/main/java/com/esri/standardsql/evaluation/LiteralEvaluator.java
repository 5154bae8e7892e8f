// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.evaluation;

import com.esri.standardsql.query.QueryNode;

/** Folds the parts of a query tree that only depend on literals. */
public interface LiteralEvaluator {

    QueryNode evaluate(QueryNode root);
}
