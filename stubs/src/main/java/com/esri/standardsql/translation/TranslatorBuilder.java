// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.translation;

public abstract class TranslatorBuilder<T> {

    /** Lets LIKE patterns carry regular-expression characters as they are. */
    public boolean allowRegexLikeExpressions;

    public abstract Translator<T> build();
}
