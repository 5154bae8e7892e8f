// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression.function;

import com.esri.standardsql.query.expression.Expression;

public class Upper extends Expression {

    private Expression argument;

    public Upper(Expression argument) {
        this.argument = argument;
        setDatatype(java.sql.Types.VARCHAR);
    }

    public Expression getArgument() {
        return argument;
    }

    public void setArgument(Expression argument) {
        this.argument = argument;
    }
}
