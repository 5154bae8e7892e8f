// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression.literal;

public class LitBoolean extends Literal {

    public LitBoolean(boolean value) {
        super(value, java.sql.Types.BOOLEAN);
    }

    @Override
    public Boolean getValue() {
        return (Boolean) super.getValue();
    }
}
