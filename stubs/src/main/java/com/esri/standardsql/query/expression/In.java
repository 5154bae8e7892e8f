// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression;

import com.esri.standardsql.query.ExpressionList;

/** testValue [NOT] IN (list). */
public class In extends Expression {

    private final Expression testValue;
    private final ExpressionList comparisonList;
    private final boolean not;

    public In(Expression testValue, ExpressionList comparisonList, boolean not) {
        this.testValue = testValue;
        this.comparisonList = comparisonList;
        this.not = not;
    }

    public Expression getTestValue() {
        return testValue;
    }

    public ExpressionList getComparisonList() {
        return comparisonList;
    }

    public boolean isNot() {
        return not;
    }
}
