/*
 * Folds LOWER and UPPER calls whose argument is a string literal into a single string literal, on
 * top of the base literal evaluation, and the nested builder creates the evaluator with
 * resolveCurrentDatesAndTime(true) applied to itself first.
 */
package com.esri.standardsql.opensearch;

import com.esri.standardsql.evaluation.LiteralEvaluator;
import com.esri.standardsql.evaluation.LiteralEvaluatorBase;
import com.esri.standardsql.evaluation.LiteralEvaluatorBuilder;
import com.esri.standardsql.query.QueryNode;
import com.esri.standardsql.query.expression.function.Lower;
import com.esri.standardsql.query.expression.function.Upper;
import com.esri.standardsql.query.expression.literal.LitString;

public class EvaluatorOpenSearch extends LiteralEvaluatorBase {

    protected EvaluatorOpenSearch(LiteralEvaluatorBuilder literalEvaluatorBuilder) {
        super(literalEvaluatorBuilder);
    }

    @Override
    public QueryNode visit(Lower lower) {
        // The base visit runs before the check, so the test sees the argument as the base
        // evaluator returns it; the cast requires that result to still be a Lower.
        lower = (Lower) super.visit(lower);
        // fold LOWER of a string literal into a literal
        if (lower.getArgument() instanceof LitString) {
            // For example LOWER('AbC') becomes the literal 'abc'.
            return new LitString(((LitString) lower.getArgument()).getValue().toLowerCase(), false).mergeOriginalInput(lower);
        }

        // Any non-literal argument keeps the function node for later processing.
        return lower;
    }

    @Override
    public QueryNode visit(Upper upper) {
        upper = (Upper) super.visit(upper);
        // fold UPPER of a string literal into a literal
        if (upper.getArgument() instanceof LitString) {
            // For example UPPER('AbC') becomes the literal 'ABC'.
            return new LitString(((LitString) upper.getArgument()).getValue().toUpperCase(), false).mergeOriginalInput(upper);
        }

        return upper;
    }

    /**
     * Builder for {@link EvaluatorOpenSearch}.
     */
    public static class Builder extends LiteralEvaluatorBuilder {

        public LiteralEvaluator build() {
            return new EvaluatorOpenSearch(this.resolveCurrentDatesAndTime(true));
        }
    }
}
