// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression;

/** testValue [NOT] BETWEEN left AND right. */
public class Between extends BinaryExpression {

    private Expression testValue;
    private final boolean not;

    public Between(Expression testValue, Expression left, Expression right, boolean not) {
        super(left, right);
        this.testValue = testValue;
        this.not = not;
    }

    public Expression getTestValue() {
        return testValue;
    }

    public boolean isNot() {
        return not;
    }
}
