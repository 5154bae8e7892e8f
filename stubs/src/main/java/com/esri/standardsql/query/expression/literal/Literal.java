// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression.literal;

import com.esri.standardsql.query.expression.Expression;

public abstract class Literal extends Expression {

    private final Object value;

    protected Literal(Object value, Integer datatype) {
        this.value = value;
        setDatatype(datatype);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
