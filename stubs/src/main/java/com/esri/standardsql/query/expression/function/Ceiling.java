// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression.function;

import com.esri.standardsql.query.expression.Expression;

public class Ceiling extends Expression {
}
