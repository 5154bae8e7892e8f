// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.datatyping;

import com.esri.standardsql.query.QueryNode;

/** Checks that the operands of each comparison have comparable datatypes. */
public interface DatatypeValidator {

    void validate(QueryNode root);
}
