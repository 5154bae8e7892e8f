// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql;

public final class StandardSqlErrorCodes {

    public static final int GENERAL_ERROR = 1;

    private StandardSqlErrorCodes() {
    }
}
