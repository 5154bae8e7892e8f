// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql.datatyping;

import com.esri.standardsql.QueryUtil;
import com.esri.standardsql.StandardSqlErrorCodes;
import com.esri.standardsql.query.QueryNode;
import com.esri.standardsql.query.expression.BinaryExpression;
import com.esri.standardsql.query.expression.Comparison;
import com.esri.standardsql.query.expression.Equals;
import com.esri.standardsql.query.expression.Not;
import com.esri.standardsql.util.StandardSqlRuntimeException;

import java.sql.Types;

/** Operands compare when both are numeric, both temporal, both strings, or one is of unknown type. */
public abstract class DatatypeValidatorBase implements DatatypeValidator {

    protected final DatatypeValidatorBuilder builder;

    protected DatatypeValidatorBase(DatatypeValidatorBuilder builder) {
        this.builder = builder;
    }

    public void validate(QueryNode root) {
        visit(root);
    }

    public Void visit(QueryNode node) {
        if (node instanceof Comparison || node instanceof Equals) {
            QueryUtil.dispatch(this, node);
        } else if (node instanceof BinaryExpression) {
            visit(((BinaryExpression) node).getLeft());
            visit(((BinaryExpression) node).getRight());
        } else if (node instanceof Not) {
            visit(((Not) node).getExpression());
        }
        return null;
    }

    public Void visit(Comparison comparison) {
        check(comparison);
        return null;
    }

    public Void visit(Equals equals) {
        check(equals);
        return null;
    }

    private static void check(BinaryExpression b) {
        int l = kind(b.getLeft().getDatatype());
        int r = kind(b.getRight().getDatatype());
        if (l != 0 && r != 0 && l != r) {
            throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
        }
    }

    private static int kind(Integer datatype) {
        if (datatype == null) {
            return 0;
        }
        if (QueryUtil.isNumeric(datatype)) {
            return 1;
        }
        if (QueryUtil.isTemporal(datatype)) {
            return 2;
        }
        return datatype == Types.VARCHAR ? 3 : 4;
    }
}
