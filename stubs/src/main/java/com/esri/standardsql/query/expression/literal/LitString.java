// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression.literal;

import com.esri.standardsql.query.QueryNode;

/** A string literal; national marks an N'...' literal. */
public class LitString extends Literal {

    private final boolean national;

    public LitString(String value, boolean national) {
        super(value, java.sql.Types.VARCHAR);
        this.national = national;
    }

    @Override
    public String getValue() {
        return (String) super.getValue();
    }

    public boolean isNational() {
        return national;
    }

    /** Keeps the original input text of the node this literal replaces. */
    public LitString mergeOriginalInput(QueryNode replaced) {
        setOriginalInput(replaced.getOriginalInput());
        return this;
    }
}
