// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression;

/** testValue [NOT] LIKE compareValue. */
public class Like extends Expression {

    private Expression testValue;
    private final Expression compareValue;
    private final boolean not;

    public Like(Expression testValue, Expression compareValue, boolean not) {
        this.testValue = testValue;
        this.compareValue = compareValue;
        this.not = not;
    }

    public Expression getTestValue() {
        return testValue;
    }

    public void setTestValue(Expression testValue) {
        this.testValue = testValue;
    }

    public Expression getCompareValue() {
        return compareValue;
    }

    public boolean isNot() {
        return not;
    }
}
