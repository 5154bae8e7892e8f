// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression;

/** expression IS [NOT] NULL. */
public class IsNull extends Expression {

    private final Expression expression;
    private final boolean not;

    public IsNull(Expression expression, boolean not) {
        this.expression = expression;
        this.not = not;
    }

    public Expression getExpression() {
        return expression;
    }

    public boolean isNot() {
        return not;
    }
}
