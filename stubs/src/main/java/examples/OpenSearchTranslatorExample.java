// Example (not a stand-in): the caller's part for the SQL-to-OpenSearch plug-ins (030). Builds the WHERE clause
//   POP > 1000 AND STATE IN ('CA','NV') AND NOT (CODE IS NULL) AND (NAME LIKE 'San%' OR UPPER(NAME) = UPPER('san jose'))
// with the standard-SQL stand-in, folds literals (EvaluatorOpenSearch), checks datatypes (DatatypeValidatorOpenSearch)
// and translates it to an OpenSearch query (TranslatorOpenSearch); then one unsupported expression (CAST).
package examples;

import com.esri.standardsql.opensearch.DatatypeValidatorOpenSearch;
import com.esri.standardsql.opensearch.EvaluatorOpenSearch;
import com.esri.standardsql.opensearch.TranslatorOpenSearch;
import com.esri.standardsql.query.ExpressionList;
import com.esri.standardsql.query.QueryNode;
import com.esri.standardsql.query.expression.And;
import com.esri.standardsql.query.expression.Column;
import com.esri.standardsql.query.expression.Comparison;
import com.esri.standardsql.query.expression.Equals;
import com.esri.standardsql.query.expression.Expression;
import com.esri.standardsql.query.expression.In;
import com.esri.standardsql.query.expression.IsNull;
import com.esri.standardsql.query.expression.Like;
import com.esri.standardsql.query.expression.Not;
import com.esri.standardsql.query.expression.Or;
import com.esri.standardsql.query.expression.function.Cast;
import com.esri.standardsql.query.expression.function.Upper;
import com.esri.standardsql.query.expression.literal.LitNumber;
import com.esri.standardsql.query.expression.literal.LitString;

import java.sql.Types;
import java.util.Arrays;

public class OpenSearchTranslatorExample {

    public static QueryNode where() {
        Column name = new Column("NAME", Types.VARCHAR);
        Expression pop = new Comparison(new Column("POP", Types.INTEGER), ">", new LitNumber(1000));
        Expression state = new In(new Column("STATE", Types.VARCHAR),
                new ExpressionList(Arrays.asList(new LitString("CA", false), new LitString("NV", false))), false);
        Expression code = new Not(new IsNull(new Column("CODE", Types.VARCHAR), false));
        Expression nameTest = new Or(new Like(name, new LitString("San%", false), false),
                new Equals(new Upper(name), new Upper(new LitString("san jose", false)), false));
        return new And(new And(pop, state), new And(code, nameTest));
    }

    public static void main(String[] args) {
        QueryNode where = new EvaluatorOpenSearch.Builder().build().evaluate(where());
        Equals upperName = (Equals) ((Or) ((And) ((And) where).getRight()).getRight()).getRight();
        System.out.println("UPPER('san jose') folds to: " + upperName.getRight());
        new DatatypeValidatorOpenSearch.Builder().build().validate(where);
        System.out.println("datatypes check out");
        try {
            TranslatorOpenSearch translator = (TranslatorOpenSearch) new TranslatorOpenSearch.Builder()
                    .allowRegexLikeExpressions(false).build();
            System.out.println("OpenSearch query: " + translator.translate(where));
            System.out.println("unsupported: " + translator.translate(new And(new Cast(), new Cast())));
        } catch (Throwable t) {
            System.out.println("stops: " + t + (t.getCause() != null ? " caused by " + t.getCause() : ""));
        }
    }
}
