// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query.expression;

import com.esri.standardsql.query.Name;

public class Column extends Expression {

    private final Name columnName;

    public Column(String name, Integer datatype) {
        this.columnName = new Name(name);
        setDatatype(datatype);
    }

    public Name getColumnName() {
        return columnName;
    }

    @Override
    public String toString() {
        return columnName.getText();
    }
}
