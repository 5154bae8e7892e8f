// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.evaluation;

import com.esri.standardsql.QueryUtil;
import com.esri.standardsql.query.QueryNode;
import com.esri.standardsql.query.expression.BinaryExpression;
import com.esri.standardsql.query.expression.Expression;
import com.esri.standardsql.query.expression.Like;
import com.esri.standardsql.query.expression.Not;
import com.esri.standardsql.query.expression.function.Lower;
import com.esri.standardsql.query.expression.function.Upper;

/** Walks the tree bottom-up and replaces each node by what its visit returns. */
public abstract class LiteralEvaluatorBase implements LiteralEvaluator {

    protected final LiteralEvaluatorBuilder builder;

    protected LiteralEvaluatorBase(LiteralEvaluatorBuilder builder) {
        this.builder = builder;
    }

    public QueryNode evaluate(QueryNode root) {
        return visit(root);
    }

    public QueryNode visit(QueryNode node) {
        Object folded = QueryUtil.dispatch(this, node);
        if (folded != null) {
            return (QueryNode) folded;
        }
        if (node instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) node;
            b.setLeft((Expression) visit(b.getLeft()));
            b.setRight((Expression) visit(b.getRight()));
        } else if (node instanceof Not) {
            ((Not) node).setExpression((Expression) visit(((Not) node).getExpression()));
        } else if (node instanceof Like) {
            ((Like) node).setTestValue((Expression) visit(((Like) node).getTestValue()));
        }
        return node;
    }

    public QueryNode visit(Lower lower) {
        lower.setArgument((Expression) visit(lower.getArgument()));
        return lower;
    }

    public QueryNode visit(Upper upper) {
        upper.setArgument((Expression) visit(upper.getArgument()));
        return upper;
    }
}
