// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression;

import com.esri.standardsql.query.QueryNode;

/** An expression; its datatype is a java.sql.Types code, null where unknown. */
public abstract class Expression extends QueryNode {

    private Integer datatype;

    public Integer getDatatype() {
        return datatype;
    }

    public void setDatatype(Integer datatype) {
        this.datatype = datatype;
    }
}
