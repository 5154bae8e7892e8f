// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.datatyping;

public abstract class DatatypeValidatorBuilder {

    public abstract DatatypeValidator build();
}
