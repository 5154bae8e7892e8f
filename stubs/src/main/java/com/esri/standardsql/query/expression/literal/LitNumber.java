// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression.literal;

public class LitNumber extends Literal {

    public LitNumber(Number value) {
        super(value, value instanceof Double || value instanceof Float ? java.sql.Types.DOUBLE : java.sql.Types.INTEGER);
    }
}
