// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression;

/** left op right, op one of < <= >= >. */
public class Comparison extends BinaryExpression {

    private final String op;

    public Comparison(Expression left, String op, Expression right) {
        super(left, right);
        this.op = op;
        setDatatype(java.sql.Types.BOOLEAN);
    }

    public String getOp() {
        return op;
    }
}
