package com.esri.standardsql.opensearch;

import com.esri.standardsql.QueryUtil;
import com.esri.standardsql.datatyping.DatatypeValidator;
import com.esri.standardsql.datatyping.DatatypeValidatorBase;
import com.esri.standardsql.datatyping.DatatypeValidatorBuilder;
import com.esri.standardsql.query.expression.Comparison;
import com.esri.standardsql.query.expression.Equals;

/**
 * Accepts a numeric operand against a temporal one, in either order, for comparisons and equality.
 * Every other operand pair goes through the base validation.
 */
public class DatatypeValidatorOpenSearch extends DatatypeValidatorBase {

    protected DatatypeValidatorOpenSearch(DatatypeValidatorBuilder builder) {
        super(builder);
    }

    @Override
    public Void visit(Comparison comparison) {

        // Both operands are visited before their datatypes are read, so nested expressions already
        // carry a datatype. The right side is visited first.
        visit(comparison.getRight());
        Integer rightDatatype = comparison.getRight().getDatatype();

        visit(comparison.getLeft());
        Integer leftDatatype = comparison.getLeft().getDatatype();

        // left side is temporal and right side is numeric
        if (QueryUtil.isTemporal(leftDatatype) && QueryUtil.isNumeric(rightDatatype)) {
            // Returns without calling the base visit, so this pairing gets no further datatype
            // checks.
            return null;
        }

        // right side is temporal and left side is numeric
        if (QueryUtil.isTemporal(rightDatatype) && QueryUtil.isNumeric(leftDatatype)) {
            return null;
        }

        return super.visit(comparison);
    }

    @Override
    public Void visit(Equals equals) {
        // Same rule as for comparisons: a temporal operand may be equal to a numeric one on either
        // side.
        visit(equals.getRight());
        Integer rightDatatype = equals.getRight().getDatatype();

        visit(equals.getLeft());
        Integer leftDatatype = equals.getLeft().getDatatype();

        // left side is temporal and right side is numeric
        if (QueryUtil.isTemporal(leftDatatype) && QueryUtil.isNumeric(rightDatatype)) {
            return null;
        }

        // right side is temporal and left side is numeric
        if (QueryUtil.isTemporal(rightDatatype) && QueryUtil.isNumeric(leftDatatype)) {
            return null;
        }

        return super.visit(equals);
    }
    
    /**
     * Builder for {@link DatatypeValidatorOpenSearch}.
     */
    public static class Builder extends DatatypeValidatorBuilder {

        @Override
        public DatatypeValidator build() {
            return new DatatypeValidatorOpenSearch(this);
        }
    }
}
