// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.query;

public class Name extends QueryNode {

    private final String text;

    public Name(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
