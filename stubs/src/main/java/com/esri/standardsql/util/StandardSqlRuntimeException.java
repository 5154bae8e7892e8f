// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.util;

public class StandardSqlRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public StandardSqlRuntimeException(int errorCode) {
        super("standard SQL error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
