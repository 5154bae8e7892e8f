// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.evaluation;

public abstract class LiteralEvaluatorBuilder {

    protected boolean resolveCurrentDatesAndTime;

    public LiteralEvaluatorBuilder resolveCurrentDatesAndTime(boolean resolve) {
        this.resolveCurrentDatesAndTime = resolve;
        return this;
    }

    public abstract LiteralEvaluator build();
}
