// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression;

/** left = right, or left <> right when not. */
public class Equals extends BinaryExpression {

    private final boolean not;

    public Equals(Expression left, Expression right, boolean not) {
        super(left, right);
        this.not = not;
        setDatatype(java.sql.Types.BOOLEAN);
    }

    public boolean isNot() {
        return not;
    }
}
