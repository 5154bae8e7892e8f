/*
 * Checks the OpenSearch evaluator, the datatype validator and the translator, each built through
 * its Builder. The evaluator folds functions of literals into a new literal in place, and the
 * validator accepts a number compared with a date but rejects a number compared with a string
 * column. The translator test expects an error while a class is being initialized.
 */
package com.esri.standardsql.opensearch;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.standardsql.query.QueryNode;
import com.esri.standardsql.query.expression.Column;
import com.esri.standardsql.query.expression.Comparison;
import com.esri.standardsql.query.expression.Equals;
import com.esri.standardsql.query.expression.function.Lower;
import com.esri.standardsql.query.expression.function.Upper;
import com.esri.standardsql.query.expression.literal.LitNumber;
import com.esri.standardsql.query.expression.literal.LitString;
import com.esri.standardsql.util.StandardSqlRuntimeException;

import java.sql.Types;

import org.junit.jupiter.api.Test;

import examples.OpenSearchTranslatorExample;

class OpenSearchPluginsTest {

    @Test
    void nestedUpperLowerOfLiteralFoldsInsideOut() {
        // The right side is Lower applied to Upper applied to the literal "Ab"; the outer Lower
        // has to see the result of the inner Upper.
        Equals eq = new Equals(new Column("NAME", Types.VARCHAR),
                new Lower(new Upper(new LitString("Ab", false))), false);
        // Evaluation rewrites eq in place: Upper("Ab") gives "AB", then Lower gives "ab", and that
        // literal replaces the right operand.
        new EvaluatorOpenSearch.Builder().build().evaluate(eq);
        assertEquals("ab", ((LitString) eq.getRight()).getValue());
    }

    @Test
    void numericAgainstTemporalPassesOtherMismatchesFail() {
        var validator = new DatatypeValidatorOpenSearch.Builder().build();
        // A number compared with a DATE column passes validation, while a number compared with a
        // VARCHAR column throws StandardSqlRuntimeException.
        assertDoesNotThrow(() -> validator.validate(
                new Comparison(new LitNumber(5), ">", new Column("DAY", Types.DATE))));
        assertThrows(StandardSqlRuntimeException.class, () -> validator.validate(
                new Equals(new Column("NAME", Types.VARCHAR), new LitNumber(5), false)));
    }

    /** The translation stops where README says: the translator's string table is blank. */
    @Test
    void translationStopsAtBlankStringTable() {
        QueryNode where = OpenSearchTranslatorExample.where();
        Throwable t = assertThrows(Throwable.class,
                () -> new TranslatorOpenSearch.Builder().build().translate(where));
        // Either error type is accepted because only the first failed initialization of a class
        // throws ExceptionInInitializerError; later uses in the same JVM throw
        // NoClassDefFoundError.
        assertTrue(t instanceof ExceptionInInitializerError || t instanceof NoClassDefFoundError, t.toString());
    }
}
