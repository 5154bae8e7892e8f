/*
 * Translates a parsed standard-SQL condition tree into OpenSearch QueryBuilder objects by visiting
 * each node. And and Or become bool must or should groups of their translated children, Not wraps
 * its child in mustNot, and Like, Equals, IsNull, Comparison, In and Between become regexp, terms,
 * exists, range or script queries on one column. translate is the entry point; node kinds with no
 * query form return null, which makes an enclosing And, Or or Not raise a general error. Fixed
 * pattern and script text comes from a static string table that the static initializer unpacks and
 * decode expands lazily into a cache. Builder carries the allowRegexLikeExpressions flag into each
 * new instance.
 */
package com.esri.standardsql.opensearch;

import com.esri.standardsql.QueryUtil;
import com.esri.standardsql.StandardSqlErrorCodes;
import com.esri.standardsql.query.ExpressionList;
import com.esri.standardsql.query.Name;
import com.esri.standardsql.query.OrderBy;
import com.esri.standardsql.query.OrderByList;
import com.esri.standardsql.query.QueryNode;
import com.esri.standardsql.query.Selection;
import com.esri.standardsql.query.SelectionList;
import com.esri.standardsql.query.Table;
import com.esri.standardsql.query.expression.And;
import com.esri.standardsql.query.expression.Between;
import com.esri.standardsql.query.expression.Case;
import com.esri.standardsql.query.expression.CaseWhen;
import com.esri.standardsql.query.expression.Column;
import com.esri.standardsql.query.expression.Comparison;
import com.esri.standardsql.query.expression.ConcatOp;
import com.esri.standardsql.query.expression.Equals;
import com.esri.standardsql.query.expression.Expression;
import com.esri.standardsql.query.expression.In;
import com.esri.standardsql.query.expression.IsNull;
import com.esri.standardsql.query.expression.Like;
import com.esri.standardsql.query.expression.Not;
import com.esri.standardsql.query.expression.Or;
import com.esri.standardsql.query.expression.SimilarTo;
import com.esri.standardsql.query.expression.Unary;
import com.esri.standardsql.query.expression.WhenThen;
import com.esri.standardsql.query.expression.function.Abs;
import com.esri.standardsql.query.expression.function.Acos;
import com.esri.standardsql.query.expression.function.Asin;
import com.esri.standardsql.query.expression.function.Atan;
import com.esri.standardsql.query.expression.function.Avg;
import com.esri.standardsql.query.expression.function.Cast;
import com.esri.standardsql.query.expression.function.Ceiling;
import com.esri.standardsql.query.expression.function.CharLength;
import com.esri.standardsql.query.expression.function.Coalesce;
import com.esri.standardsql.query.expression.function.Concat;
import com.esri.standardsql.query.expression.function.Cos;
import com.esri.standardsql.query.expression.function.Cosh;
import com.esri.standardsql.query.expression.function.Count;
import com.esri.standardsql.query.expression.function.Extract;
import com.esri.standardsql.query.expression.function.Floor;
import com.esri.standardsql.query.expression.function.GenericFunction;
import com.esri.standardsql.query.expression.function.Log;
import com.esri.standardsql.query.expression.function.Log10;
import com.esri.standardsql.query.expression.function.Lower;
import com.esri.standardsql.query.expression.function.Max;
import com.esri.standardsql.query.expression.function.Min;
import com.esri.standardsql.query.expression.function.Mod;
import com.esri.standardsql.query.expression.function.NullIf;
import com.esri.standardsql.query.expression.function.Position;
import com.esri.standardsql.query.expression.function.Power;
import com.esri.standardsql.query.expression.function.Round;
import com.esri.standardsql.query.expression.function.Sign;
import com.esri.standardsql.query.expression.function.Sin;
import com.esri.standardsql.query.expression.function.Sinh;
import com.esri.standardsql.query.expression.function.StdDev;
import com.esri.standardsql.query.expression.function.StdDevPop;
import com.esri.standardsql.query.expression.function.StdDevSamp;
import com.esri.standardsql.query.expression.function.Substring;
import com.esri.standardsql.query.expression.function.Sum;
import com.esri.standardsql.query.expression.function.Tan;
import com.esri.standardsql.query.expression.function.Tanh;
import com.esri.standardsql.query.expression.function.Trim;
import com.esri.standardsql.query.expression.function.Truncate;
import com.esri.standardsql.query.expression.function.Upper;
import com.esri.standardsql.query.expression.function.Var;
import com.esri.standardsql.query.expression.function.VarPop;
import com.esri.standardsql.query.expression.function.VarSamp;
import com.esri.standardsql.query.expression.literal.LitBoolean;
import com.esri.standardsql.query.expression.literal.LitDate;
import com.esri.standardsql.query.expression.literal.LitInterval;
import com.esri.standardsql.query.expression.literal.LitNull;
import com.esri.standardsql.query.expression.literal.LitNumber;
import com.esri.standardsql.query.expression.literal.LitString;
import com.esri.standardsql.query.expression.literal.LitTime;
import com.esri.standardsql.query.expression.literal.LitTimestamp;
import com.esri.standardsql.query.expression.literal.Literal;
import com.esri.standardsql.translation.Translator;
import com.esri.standardsql.translation.TranslatorBase;
import com.esri.standardsql.translation.TranslatorBuilder;
import com.esri.standardsql.util.ElasticsearchOpensearchUtil;
import com.esri.standardsql.util.StandardSqlRuntimeException;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.script.Script;

public class TranslatorOpenSearch extends TranslatorBase<QueryBuilder> implements Translator<QueryBuilder> {

  // LIKE patterns answered with a match-all query
  private static final Pattern MATCH_ALL;
  // LIKE patterns passed straight to a regexp query
  private static final Pattern DIRECT_REGEX;
  // values that a LOWER(...) expression can never equal
  private static final Pattern LOWER_NO_MATCH;
  // values that an UPPER(...) expression can never equal
  private static final Pattern UPPER_NO_MATCH;
  /**
   * Copied from the builder once in the constructor and passed as the third argument to every
   * fromLikeToRegex call in visit(Like), so it cannot change for the life of the translator.
   */
  private final boolean allowRegexLikeExpressions;
  /**
   * Holds the masked entries produced by readSegment, one per slot; decode reads them by index and
   * never writes them.
   */
  private static final String[] ENCODED_STRINGS;
  /**
   * Parallel cache with the same length as ENCODED_STRINGS; a null slot means that index has not
   * been requested yet, and the first decode of it stores the interned result here.
   */
  private static final String[] DECODED_STRINGS;

  static {
    // Both segments write into this one array, and the count returned by the first readSegment
    // call is the start slot of the second, so the entries land in consecutive slots.
    String[] strings = new String[24];
    // the string table is stored as two length-prefixed, masked segments
    int count = readSegment("", 2, strings, 0);
    readSegment("", 0x12, strings, count);
    ENCODED_STRINGS = strings;
    DECODED_STRINGS = new String[24];
    // The patterns are compiled only after both arrays are assigned, because decode reads
    // ENCODED_STRINGS and DECODED_STRINGS; moving these lines above the assignments would hit null
    // arrays.
    MATCH_ALL = Pattern.compile(decode(293, -7108));
    DIRECT_REGEX = Pattern.compile(decode(313, 29285));
    LOWER_NO_MATCH = Pattern.compile(decode(291, -7037));
    UPPER_NO_MATCH = Pattern.compile(decode(290, -19129));
  }

  /**
   * Splits data into consecutive chunks, unmasks each into out starting at start, and returns the
   * index after the last slot written. The first chunk has length firstLength; after each chunk
   * the next character is read as the length of the following chunk. Trace with firstLength 2: pos
   * goes from -1 to 0, the chunk is data[0..2), pos becomes 2, charAt(2) is the next length, and
   * the next pass moves pos to 3 so that length character is skipped. The loop ends once pos
   * reaches the end of data.
   */
  private static int readSegment(String data, int firstLength, String[] out, int start) {
    int count = start;
    int length = firstLength;
    int pos = -1;
    while (true) {
      pos++;
      out[count++] = unmask(data.substring(pos, pos + length));
      pos += length;
      if (pos >= data.length()) {
        return count;
      }
      length = data.charAt(pos);
    }
  }

  /**
   * XORs each character with a repeating seven-entry key from maskByte, so position 7 reuses the
   * byte of position 0. The do-while touches index 0 before testing the length, so each chunk must
   * hold at least one character. Interning makes equal results share one String instance.
   */
  private static String unmask(String chunk) {
    char[] chars = chunk.toCharArray();
    int i = 0;
    do {
      chars[i] = (char) (chars[i] ^ maskByte(i % 7));
    } while (++i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Callers pass i % 7, so the argument is always 0 to 6; positions 0 to 5 have their own cases
   * and 6 falls to the default.
   */
  private static int maskByte(int position) {
    switch (position) {
      case 0:
        return 115;
      case 1:
        return 78;
      case 2:
        return 38;
      case 3:
        return 11;
      case 4:
        return 107;
      case 5:
        return 61;
      default:
        return 85;
    }
  }

  protected TranslatorOpenSearch(TranslatorBuilder<QueryBuilder> builder) {
    // The base class takes the rest of the builder's state; only the LIKE flag is kept here.
    super(builder);
    this.allowRegexLikeExpressions = builder.allowRegexLikeExpressions;
  }

  @Override
  public QueryBuilder visit(And ctx) {
    // Both children are translated before the null check, and each becomes a must clause, so a
    // document has to match both. Nested Ands give nested bool queries rather than one flat list.
    BoolQueryBuilder group = QueryBuilders.boolQuery();
    QueryBuilder left = (QueryBuilder) this.visit(ctx.getLeft());
    QueryBuilder right = (QueryBuilder) this.visit(ctx.getRight());
    // Unsupported child kinds come back as null from their visit methods; this turns that into
    // GENERAL_ERROR instead of a bool query with a missing clause.
    if (left == null || right == null) {
      throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
    }
    group.must(left);
    group.must(right);
    return group;
  }

  @Override
  public QueryBuilder visit(Or ctx) {
    // A bool query with only should clauses and no must or filter clause needs at least one should
    // clause to match, which gives OR semantics.
    BoolQueryBuilder group = QueryBuilders.boolQuery();
    QueryBuilder left = (QueryBuilder) this.visit(ctx.getLeft());
    QueryBuilder right = (QueryBuilder) this.visit(ctx.getRight());
    if (left == null || right == null) {
      throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
    }
    group.should(left);
    group.should(right);
    return group;
  }

  @Override
  public QueryBuilder visit(Like ctx) {
    // The test value may be a column or an Upper or Lower around a column; columnName enforces
    // this and throws otherwise.
    Expression e = ctx.getTestValue();
    // Only a string literal pattern can be turned into a query; a column or expression on the
    // right side is rejected.
    if (!(ctx.getCompareValue() instanceof LitString)) {
      throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
    }
    String value = ((LitString) ctx.getCompareValue()).getValue();
    // The column name is resolved before any pattern check, so an invalid test value fails even
    // when the pattern would match everything.
    String name = columnName(ctx.getTestValue());
    // Checks run in a fixed order: match-all first, then direct regexp, then the Upper or Lower
    // no-match cases, then the general case. A pattern matching MATCH_ALL never reaches the regexp
    // code, and NOT LIKE on it matches nothing.
    if (MATCH_ALL.matcher(value).matches()) {
      return ctx.isNot() ? QueryBuilders.boolQuery().mustNot(QueryBuilders.matchAllQuery()) : QueryBuilders.matchAllQuery();
    }
    // A pattern matching DIRECT_REGEX is converted with the case-insensitive flag false even when
    // the test value is Upper or Lower.
    if (DIRECT_REGEX.matcher(value).matches()) {
      QueryBuilder regex = QueryBuilders.regexpQuery(name, ElasticsearchOpensearchUtil.fromLikeToRegex(value, false, this.allowRegexLikeExpressions));
      return ctx.isNot() ? QueryBuilders.boolQuery().mustNot(regex) : regex;
    }
    QueryBuilder wildcard;
    // Each function is tested only against its own pattern. A hit yields a query matching no
    // document; with NOT it is wrapped again below, so mustNot of mustNot(matchAll) matches every
    // document.
    if (e instanceof Upper && UPPER_NO_MATCH.matcher(value).matches() ||
                e instanceof Lower && LOWER_NO_MATCH.matcher(value).matches()) {
      wildcard = QueryBuilders.boolQuery().mustNot(QueryBuilders.matchAllQuery());
    } else if (e instanceof Upper || e instanceof Lower) {
      // Upper or Lower is not applied to the field; instead the pattern is converted with the
      // case-insensitive flag true and matched against the raw column.
      wildcard = QueryBuilders.regexpQuery(name, ElasticsearchOpensearchUtil.fromLikeToRegex(value, true, this.allowRegexLikeExpressions));
    } else {
      wildcard = QueryBuilders.regexpQuery(name, ElasticsearchOpensearchUtil.fromLikeToRegex(value, false, this.allowRegexLikeExpressions));
    }
    if (ctx.isNot()) {
      wildcard = QueryBuilders.boolQuery().mustNot(wildcard);
    }
    return wildcard;
  }

  @Override
  public QueryBuilder visit(LitBoolean ctx) {
    // TRUE becomes match-all and FALSE becomes mustNot of match-all, so constant conditions still
    // give real queries that And, Or and Not can combine.
    if (ctx.getValue()) {
      return QueryBuilders.matchAllQuery();
    } else {
      return QueryBuilders.boolQuery().mustNot(QueryBuilders.matchAllQuery());
    }
  }

  @Override
  public QueryBuilder visit(Equals ctx) {
    String condition;
    // special case: compare two columns in the same feature
    if (ctx.getLeft() instanceof Column && ctx.getRight() instanceof Column) {
      String leftName = ((Column) ctx.getLeft()).getColumnName().getText();
      String rightName = ((Column) ctx.getRight()).getColumnName().getText();
      // Negation is chosen here as a fragment inside the script, so the two-column case returns
      // before the mustNot wrapping at the end of this method.
      String not = ctx.isNot() ? decode(295, -1137) : decode(318, -19906);
      // The script text is assembled from decoded fragments around the two column names, with the
      // left name used twice and the right name twice, and the operator fragment between the
      // second pair.
      condition = decode(292, 1437) +
              leftName +
              decode(299, 13032) +
              rightName +
              decode(289, 13828) +
              leftName +
              decode(303, -30540) +
              not +
              decode(288, 30291) +
              rightName +
              decode(303, -30540);

      // Script(String) builds an inline script in the default script language, evaluated per
      // document.
      return QueryBuilders.scriptQuery(new Script(condition));
    }

    // Otherwise exactly one side is expected to be a literal; when it is on the left the two are
    // swapped so left always holds the column expression. If neither side is a Literal, the cast
    // of the right side throws ClassCastException.
    Expression left = ctx.getLeft();
    Literal lit;
    if (ctx.getLeft() instanceof Literal) {
      lit = (Literal) ctx.getLeft();
      left = ctx.getRight();
    } else {
      lit = (Literal) ctx.getRight();
    }
    String name = columnName(left);
    QueryBuilder term;
    // With Upper or Lower the literal must be a LitString, or the cast fails.
    if (left instanceof Upper || left instanceof Lower) {
      String value = ((LitString) lit).getValue();
      // A value that the function can never produce gives a match-nothing query instead of a
      // regexp that would find nothing.
      if (left instanceof Upper && UPPER_NO_MATCH.matcher(value).matches() ||
          left instanceof Lower && LOWER_NO_MATCH.matcher(value).matches()) {
        term = QueryBuilders.boolQuery().mustNot(QueryBuilders.matchAllQuery());
      } else {
        // The literal is rewritten into a regexp that matches each letter in either case, so it is
        // compared with the raw column rather than a case-converted one.
        value = ElasticsearchOpensearchUtil.caseInsensitiveRegexChars(value);
        term = QueryBuilders.regexpQuery(name, value);
      }
    } else {
      // A plain column uses a terms query with the single literal value, wrapped in a bool must
      // clause.
      term = QueryBuilders.boolQuery().must(QueryBuilders.termsQuery(name, lit.getValue()));
    }
    if (ctx.isNot()) {
      term = QueryBuilders.boolQuery().mustNot(term);
    }
    return term;
  }

  @Override
  public QueryBuilder visit(IsNull ctx) {
    // Only a plain column is accepted; UPPER(x) IS NULL and other expressions raise GENERAL_ERROR.
    if (!(ctx.getExpression() instanceof Column)) {
      throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
    }
    String columnName = ((Column) ctx.getExpression()).getColumnName().getText();
    // An exists query matches documents that have a non-null value for the field, so IS NOT NULL
    // puts it in must and IS NULL puts it in mustNot.
    if (ctx.isNot()) {
      return QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(columnName));
    } else {
      return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(columnName));
    }
  }

  @Override
  public QueryBuilder visit(Comparison ctx) {
    // The comparison logic lives in comparisonQuery so that visit(Between) can reuse it with its
    // own operator strings.
    return comparisonQuery(ctx.getLeft(), ctx.getRight(), ctx.getOp());
  }

  private QueryBuilder comparisonQuery(Expression left, Expression right, String op) {
    Literal lit;
    Expression colExp;
    // special case: compare two columns in the same feature
    if (left instanceof Column && right instanceof Column) {
      // Two columns of one document cannot be compared by a range query, so this branch builds a
      // script instead.
      Column leftCol = (Column) left;
      Column rightCol = (Column) right;
      String leftName = leftCol.getColumnName().getText();
      String rightName = rightCol.getColumnName().getText();
      // Each column name is wrapped in decoded fragments; rightScript uses the same surrounding
      // fragments as the right-hand access in visit(Equals).
      String leftScript = decode(300, -21645) +
              leftName +
              decode(314, 4050);
      String rightScript = decode(288, 30291) +
              rightName +
              decode(303, -30540);
      String comparison;
      // The temporal path is taken only when both columns are temporal; if just one is, the raw
      // operator is used. On the temporal path the op must equal one of the strings tested below,
      // each choosing its own decoded comparison fragment, and any other op throws
      // UnsupportedOperationException.
      if (QueryUtil.isTemporal(leftCol.getDatatype()) && QueryUtil.isTemporal(rightCol.getDatatype())) {
        if (op.equals("")) {
          comparison = leftScript + decode(298, 17595) + rightScript + "";
        } else if (op.equals(decode(297, -28802))) {
          comparison = "" + leftScript + decode(317, -12293) + rightScript + "";
        } else if (op.equals(decode(294, 32129))) {
          comparison = "" + leftScript + decode(315, -20868) + rightScript + "";
        } else if (op.equals("")) {
          comparison = leftScript + decode(312, -18631) + rightScript + "";
        } else {
          throw new UnsupportedOperationException();
        }
      } else {
        // For non-temporal columns the SQL operator text is inserted unchanged between the two
        // operands.
        comparison = leftScript + op + rightScript;
      }

      // Both column names are placed in a decoded prefix before the comparison text itself.
      String condition =
              decode(296, 19250) +
              leftName +
              decode(302, 14890) +
              rightName +
              decode(319, 19743) +
              comparison;

      return QueryBuilders.scriptQuery(new Script(condition));
    }

    // literal on the left: mirror the operator
    if (left instanceof Literal) {
      // The operators matched by decode(297) and decode(294) trade places, so the range built
      // below on the column keeps the meaning of the original expression, as when 5 <= x becomes x
      // >= 5.
      lit = (Literal) left;
      colExp = right;
      if (op.equals("")) {
        op = "";
      } else if (op.equals(decode(297, -28802))) {
        op = decode(294, 32129);
      } else if (op.equals(decode(294, 32129))) {
        op = decode(297, -28802);
      } else if (op.equals("")) {
        op = "";
      }
    } else {
      // The column is on the left, so the operator is used as written; a non-Literal right side
      // fails this cast with ClassCastException.
      lit = (Literal) right;
      colExp = left;
    }
    // columnName accepts an Upper or Lower wrapper, but only the bare column name goes into the
    // range query.
    String name = columnName(colExp);
    QueryBuilder range;
    // The operator selects one bound of the range query: the decode(297) operator gives an
    // inclusive upper bound (lte) and the decode(294) operator an inclusive lower bound (gte). Any
    // operator with no branch throws UnsupportedOperationException.
    if (op.equals("")) {
      range = QueryBuilders.rangeQuery(name).lt(lit.getValue());
    } else if (op.equals(decode(297, -28802))) {
      range = QueryBuilders.rangeQuery(name).lte(lit.getValue());
    } else if (op.equals(decode(294, 32129))) {
      range = QueryBuilders.rangeQuery(name).gte(lit.getValue());
    } else if (op.equals("")) {
      range = QueryBuilders.rangeQuery(name).gt(lit.getValue());
    } else {
      throw new UnsupportedOperationException();
    }
    return range;
  }

  @Override
  public QueryBuilder visit(In ctx) {
    // IN accepts only a plain column as the tested value.
    if (!(ctx.getTestValue() instanceof Column)) {
      throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
    }
    String name = ((Column) ctx.getTestValue()).getColumnName().getText();
    // Each list element is reduced to its toString text, trimmed, and dropped if blank, so the
    // terms query gets strings rather than the literals' typed values. The raw List cast lets this
    // List of strings be assigned to List<Object>.
    final List<Object> list = (List) ctx.getComparisonList().getExpressions()
                                        .stream()
                                        .map((e) -> e.toString().replace("", "").trim())
                                        .filter((s) -> !s.isEmpty())
                                        .collect(Collectors.toList());
    QueryBuilder terms;
    // NOT IN puts the terms query under mustNot; IN puts it under must, which matches documents
    // holding any of the listed values.
    if (ctx.isNot()) {
      BoolQueryBuilder group = QueryBuilders.boolQuery();
      terms = QueryBuilders.termsQuery(name, list);
      group.mustNot(terms);
      return group;
    } else {
      terms = QueryBuilders.termsQuery(name, list);
      return QueryBuilders.boolQuery().must(terms);
    }
  }

  @Override
  public QueryBuilder visit(Between ctx) {
    // When a bound is a column, each bound goes through comparisonQuery, which uses a script if
    // the tested value is also a column and a range query otherwise.
    if (ctx.getLeft() instanceof Column || ctx.getRight() instanceof Column) { // bounds given by fields
      if (ctx.isNot()) {
        QueryBuilder lower = comparisonQuery(ctx.getTestValue(), ctx.getLeft(), "");
        QueryBuilder upper = comparisonQuery(ctx.getTestValue(), ctx.getRight(), "");
        // NOT BETWEEN becomes a should of the two comparisons built with the operator strings
        // passed here, so a document matching either one matches.
        return QueryBuilders.boolQuery().should(lower).should(upper);
      }
      // BETWEEN requires both comparisons through must clauses, using the operators from
      // decode(301) for the lower bound and decode(316) for the upper.
      QueryBuilder lower = comparisonQuery(ctx.getTestValue(), ctx.getLeft(), decode(301, 21972));
      QueryBuilder upper = comparisonQuery(ctx.getTestValue(), ctx.getRight(), decode(316, -14105));
      return QueryBuilders.boolQuery().must(lower).must(upper);
    }
    // two literals
    Object left = ((Literal) ctx.getLeft()).getValue();
    Object right = ((Literal) ctx.getRight()).getValue();
    // left column
    if (!(ctx.getTestValue() instanceof Column)) {
      throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
    }
    String col = ((Column) ctx.getTestValue()).getColumnName().getText();
    // A range query's from and to bounds are inclusive by default, so x BETWEEN 1 AND 5 matches 1
    // and 5; NOT BETWEEN wraps that same range in mustNot.
    if (ctx.isNot()) {
      BoolQueryBuilder group = QueryBuilders.boolQuery();
      group.mustNot(QueryBuilders.rangeQuery(col).from(left).to(right));
      return group;
    } else {
      return QueryBuilders.rangeQuery(col).from(left).to(right);
    }
  }

  @Override
  public QueryBuilder visit(Not ctx) {
    // The child is visited first; a null result means its node kind has no query form, which is
    // reported as GENERAL_ERROR.
    QueryBuilder qb = (QueryBuilder) visit(ctx.getExpression());
    if (qb != null) {
      return QueryBuilders.boolQuery().mustNot(qb);
    } else {
      throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
    }
  }

  /**
   * Strips a single Upper or Lower layer and requires a Column underneath. UPPER(LOWER(x)) fails
   * because the inner node is a Lower, not a Column, and any other expression throws
   * GENERAL_ERROR.
   */
  private String columnName(Expression expression) {
    Expression col = expression;
    if (expression instanceof Upper) {
      col = ((Upper) expression).getArgument();
    } else if (expression instanceof Lower) {
      col = ((Lower) expression).getArgument();
    }
    if (!(col instanceof Column)) {
      throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
    }
    return ((Column) col).getColumnName().getText();
  }

  @Override
  public QueryBuilder translate(QueryNode root) {
    // A null root gives a null result rather than an error; otherwise the node's own visit
    // decides, and a root of an unsupported kind also yields null.
    return root != null ? (QueryBuilder) visit(root) : null;
  }

  /**
   * This and the visit methods below have no query form of their own and return null; And, Or and
   * Not turn that null into GENERAL_ERROR, while translate passes it on as is.
   */
  @Override
  public QueryBuilder visit(ExpressionList expressionList) {
    return null;
  }

  @Override
  public QueryBuilder visit(Name name) {
    return null;
  }

  @Override
  public QueryBuilder visit(Selection selection) {
    return null;
  }

  @Override
  public QueryBuilder visit(Table table) {
    return null;
  }

  @Override
  public QueryBuilder visit(Case aCase) {
    return null;
  }

  @Override
  public QueryBuilder visit(CaseWhen caseWhen) {
    return null;
  }

  @Override
  public QueryBuilder visit(WhenThen whenThen) {
    return null;
  }

  /**
   * Columns are read directly by the condition visitors through getColumnName, never by visiting
   * them, so this null is seen only when a bare column is the root or the operand of And, Or or
   * Not.
   */
  @Override
  public QueryBuilder visit(Column column) {
    return null;
  }

  @Override
  public QueryBuilder visit(ConcatOp concatOp) {
    return null;
  }

  @Override
  public QueryBuilder visit(com.esri.standardsql.query.expression.Math math) {
    return null;
  }

  @Override
  public QueryBuilder visit(SimilarTo similarTo) {
    return null;
  }

  @Override
  public QueryBuilder visit(Unary unary) {
    return null;
  }

  @Override
  public QueryBuilder visit(Abs abs) {
    return null;
  }

  @Override
  public QueryBuilder visit(Acos acos) {
    return null;
  }

  @Override
  public QueryBuilder visit(Asin asin) {
    return null;
  }

  @Override
  public QueryBuilder visit(Atan atan) {
    return null;
  }

  @Override
  public QueryBuilder visit(Avg avg) {
    return null;
  }

  @Override
  public QueryBuilder visit(Cast cast) {
    return null;
  }

  @Override
  public QueryBuilder visit(Ceiling ceiling) {
    return null;
  }

  @Override
  public QueryBuilder visit(CharLength charLength) {
    return null;
  }

  @Override
  public QueryBuilder visit(Coalesce coalesce) {
    return null;
  }

  @Override
  public QueryBuilder visit(Concat concat) {
    return null;
  }

  @Override
  public QueryBuilder visit(Cos cos) {
    return null;
  }

  @Override
  public QueryBuilder visit(Cosh cosh) {
    return null;
  }

  /**
   * Aggregates such as Count have no per-document filter form, so they yield null like the other
   * functions.
   */
  @Override
  public QueryBuilder visit(Count count) {
    return null;
  }

  @Override
  public QueryBuilder visit(Extract extract) {
    return null;
  }

  @Override
  public QueryBuilder visit(Floor floor) {
    return null;
  }

  @Override
  public QueryBuilder visit(Log log) {
    return null;
  }

  @Override
  public QueryBuilder visit(Log10 log10) {
    return null;
  }

  /**
   * Lower is handled only as a wrapper read by columnName inside Like and Equals; visited on its
   * own it gives null.
   */
  @Override
  public QueryBuilder visit(Lower lower) {
    return null;
  }

  @Override
  public QueryBuilder visit(Max max) {
    return null;
  }

  @Override
  public QueryBuilder visit(Min min) {
    return null;
  }

  @Override
  public QueryBuilder visit(Mod mod) {
    return null;
  }

  @Override
  public QueryBuilder visit(NullIf nullIf) {
    return null;
  }

  @Override
  public QueryBuilder visit(Position position) {
    return null;
  }

  @Override
  public QueryBuilder visit(Power power) {
    return null;
  }

  @Override
  public QueryBuilder visit(Round round) {
    return null;
  }

  @Override
  public QueryBuilder visit(Sign sign) {
    return null;
  }

  @Override
  public QueryBuilder visit(Sin sin) {
    return null;
  }

  @Override
  public QueryBuilder visit(Sinh sinh) {
    return null;
  }

  @Override
  public QueryBuilder visit(StdDev stdDev) {
    return null;
  }

  @Override
  public QueryBuilder visit(StdDevPop stdDevPop) {
    return null;
  }

  @Override
  public QueryBuilder visit(StdDevSamp stdDevSamp) {
    return null;
  }

  @Override
  public QueryBuilder visit(Substring substring) {
    return null;
  }

  @Override
  public QueryBuilder visit(Sum sum) {
    return null;
  }

  @Override
  public QueryBuilder visit(Tan tan) {
    return null;
  }

  @Override
  public QueryBuilder visit(Tanh tanh) {
    return null;
  }

  @Override
  public QueryBuilder visit(Trim trim) {
    return null;
  }

  @Override
  public QueryBuilder visit(Truncate truncate) {
    return null;
  }

  /**
   * Upper follows the same rule as Lower: used through columnName as a case-insensitive marker,
   * null when visited directly.
   */
  @Override
  public QueryBuilder visit(Upper upper) {
    return null;
  }

  @Override
  public QueryBuilder visit(Var var) {
    return null;
  }

  @Override
  public QueryBuilder visit(VarPop varPop) {
    return null;
  }

  @Override
  public QueryBuilder visit(VarSamp varSamp) {
    return null;
  }

  @Override
  public QueryBuilder visit(LitDate litDate) {
    return null;
  }

  @Override
  public QueryBuilder visit(LitInterval litInterval) {
    return null;
  }

  @Override
  public QueryBuilder visit(LitNull litNull) {
    return null;
  }

  @Override
  public QueryBuilder visit(LitNumber litNumber) {
    return null;
  }

  /**
   * String literals are read through getValue by Like, Equals and the range code, so visiting one
   * directly yields null.
   */
  @Override
  public QueryBuilder visit(LitString litString) {
    return null;
  }

  @Override
  public QueryBuilder visit(LitTime litTime) {
    return null;
  }

  @Override
  public QueryBuilder visit(LitTimestamp litTimestamp) {
    return null;
  }

  @Override
  public QueryBuilder visit(SelectionList selectionList) {
    return null;
  }

  @Override
  public QueryBuilder visit(GenericFunction genericFunction) {
    return null;
  }

  /**
   * Ordering clauses do not take part in a filter query, so OrderBy and OrderByList yield null.
   */
  @Override
  public QueryBuilder visit(OrderBy orderBy) {
    return null;
  }

  @Override
  public QueryBuilder visit(OrderByList orderByList) {
    return null;
  }

  // decodes and caches an entry of the masked string table
  private static String decode(int id, int key) {
    // The id is XORed with 0x129 to get the slot, so decode(297, ...) reads slot 0 and decode(303,
    // ...) reads slot 6; every id used in this class maps into slots 0 to 23, inside the 24-entry
    // tables.
    int index = (id ^ 0x129) & 0xffff;
    if (DECODED_STRINGS[index] == null) {
      char[] chars = ENCODED_STRINGS[index].toCharArray();
      // The low byte of the first masked character picks a seed from the 256-entry table in seed.
      int seed = seed(chars[0] & 0xff);
      // The low byte of key starts the key for even positions and the second byte starts the key
      // for odd positions, each minus the seed and wrapped into 0 to 255. For key -7108 the bytes
      // are 60 and 228; with a seed of 100 the even key becomes 60 - 100 + 256 = 216.
      int evenKey = (key & 0xff) - seed;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((key & 0xffff) >>> 8) - seed;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions run separate keys. After each character the key is rotated right by
      // three bits within eight bits and XORed with the character just produced, so each output
      // depends on all earlier ones of the same parity and the entry must be processed from the
      // start. Example of the rotation: key 1 becomes 32.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      // Interning and caching mean each slot is expanded at most once under normal use; later
      // calls return the stored String.
      DECODED_STRINGS[index] = new String(chars).intern();
    }
    return DECODED_STRINGS[index];
  }

  private static int seed(int value) {
    // Callers pass a value masked to 0 to 255; values 0 to 254 have their own cases, and 255 falls
    // to the default.
    switch (value) {
      case 0: return 54;
      case 1: return 205;
      case 2: return 62;
      case 3: return 31;
      case 4: return 128;
      case 5: return 48;
      case 6: return 238;
      case 7: return 137;
      case 8: return 63;
      case 9: return 222;
      case 10: return 178;
      case 11: return 87;
      case 12: return 16;
      case 13: return 6;
      case 14: return 116;
      case 15: return 213;
      case 16: return 124;
      case 17: return 200;
      case 18: return 30;
      case 19: return 163;
      case 20: return 13;
      case 21: return 96;
      case 22: return 209;
      case 23: return 241;
      case 24: return 119;
      case 25: return 76;
      case 26: return 229;
      case 27: return 243;
      case 28: return 0;
      case 29: return 94;
      case 30: return 224;
      case 31: return 143;
      case 32: return 25;
      case 33: return 161;
      case 34: return 92;
      case 35: return 171;
      case 36: return 46;
      case 37: return 221;
      case 38: return 11;
      case 39: return 17;
      case 40: return 51;
      case 41: return 187;
      case 42: return 39;
      case 43: return 136;
      case 44: return 10;
      case 45: return 255;
      case 46: return 206;
      case 47: return 190;
      case 48: return 115;
      case 49: return 201;
      case 50: return 29;
      case 51: return 151;
      case 52: return 145;
      case 53: return 142;
      case 54: return 91;
      case 55: return 227;
      case 56: return 71;
      case 57: return 211;
      case 58: return 165;
      case 59: return 43;
      case 60: return 223;
      case 61: return 130;
      case 62: return 167;
      case 63: return 184;
      case 64: return 150;
      case 65: return 246;
      case 66: return 69;
      case 67: return 47;
      case 68: return 245;
      case 69: return 240;
      case 70: return 149;
      case 71: return 180;
      case 72: return 85;
      case 73: return 70;
      case 74: return 249;
      case 75: return 86;
      case 76: return 199;
      case 77: return 35;
      case 78: return 234;
      case 79: return 212;
      case 80: return 132;
      case 81: return 99;
      case 82: return 121;
      case 83: return 27;
      case 84: return 106;
      case 85: return 93;
      case 86: return 126;
      case 87: return 235;
      case 88: return 160;
      case 89: return 135;
      case 90: return 186;
      case 91: return 140;
      case 92: return 218;
      case 93: return 55;
      case 94: return 88;
      case 95: return 14;
      case 96: return 72;
      case 97: return 228;
      case 98: return 253;
      case 99: return 188;
      case 100: return 214;
      case 101: return 37;
      case 102: return 117;
      case 103: return 131;
      case 104: return 40;
      case 105: return 23;
      case 106: return 82;
      case 107: return 173;
      case 108: return 198;
      case 109: return 189;
      case 110: return 176;
      case 111: return 226;
      case 112: return 49;
      case 113: return 191;
      case 114: return 7;
      case 115: return 12;
      case 116: return 97;
      case 117: return 114;
      case 118: return 210;
      case 119: return 207;
      case 120: return 41;
      case 121: return 56;
      case 122: return 125;
      case 123: return 32;
      case 124: return 164;
      case 125: return 58;
      case 126: return 203;
      case 127: return 15;
      case 128: return 66;
      case 129: return 80;
      case 130: return 181;
      case 131: return 120;
      case 132: return 110;
      case 133: return 144;
      case 134: return 123;
      case 135: return 252;
      case 136: return 67;
      case 137: return 208;
      case 138: return 53;
      case 139: return 231;
      case 140: return 89;
      case 141: return 34;
      case 142: return 202;
      case 143: return 248;
      case 144: return 90;
      case 145: return 185;
      case 146: return 239;
      case 147: return 138;
      case 148: return 38;
      case 149: return 5;
      case 150: return 2;
      case 151: return 65;
      case 152: return 177;
      case 153: return 1;
      case 154: return 81;
      case 155: return 183;
      case 156: return 179;
      case 157: return 155;
      case 158: return 129;
      case 159: return 9;
      case 160: return 182;
      case 161: return 113;
      case 162: return 168;
      case 163: return 78;
      case 164: return 192;
      case 165: return 45;
      case 166: return 196;
      case 167: return 204;
      case 168: return 159;
      case 169: return 111;
      case 170: return 247;
      case 171: return 101;
      case 172: return 112;
      case 173: return 19;
      case 174: return 95;
      case 175: return 156;
      case 176: return 220;
      case 177: return 197;
      case 178: return 242;
      case 179: return 146;
      case 180: return 68;
      case 181: return 147;
      case 182: return 233;
      case 183: return 118;
      case 184: return 22;
      case 185: return 141;
      case 186: return 52;
      case 187: return 61;
      case 188: return 250;
      case 189: return 3;
      case 190: return 215;
      case 191: return 174;
      case 192: return 33;
      case 193: return 236;
      case 194: return 172;
      case 195: return 64;
      case 196: return 60;
      case 197: return 77;
      case 198: return 108;
      case 199: return 216;
      case 200: return 100;
      case 201: return 102;
      case 202: return 84;
      case 203: return 103;
      case 204: return 75;
      case 205: return 148;
      case 206: return 230;
      case 207: return 244;
      case 208: return 83;
      case 209: return 44;
      case 210: return 134;
      case 211: return 219;
      case 212: return 195;
      case 213: return 225;
      case 214: return 153;
      case 215: return 98;
      case 216: return 127;
      case 217: return 42;
      case 218: return 36;
      case 219: return 8;
      case 220: return 20;
      case 221: return 18;
      case 222: return 158;
      case 223: return 107;
      case 224: return 175;
      case 225: return 122;
      case 226: return 109;
      case 227: return 232;
      case 228: return 24;
      case 229: return 162;
      case 230: return 152;
      case 231: return 50;
      case 232: return 133;
      case 233: return 21;
      case 234: return 73;
      case 235: return 139;
      case 236: return 170;
      case 237: return 166;
      case 238: return 28;
      case 239: return 251;
      case 240: return 74;
      case 241: return 104;
      case 242: return 59;
      case 243: return 169;
      case 244: return 154;
      case 245: return 105;
      case 246: return 193;
      case 247: return 157;
      case 248: return 4;
      case 249: return 57;
      case 250: return 237;
      case 251: return 194;
      case 252: return 254;
      case 253: return 26;
      case 254: return 217;
      default: return 79;
    }
  }

  /**
   * Subclass of TranslatorBuilder whose build returns an OpenSearch translator; the shared builder
   * fields, including allowRegexLikeExpressions, are inherited.
   */
  public static class Builder extends TranslatorBuilder<QueryBuilder> {

    @Override
    public TranslatorOpenSearch build() {
      // The constructor copies allowRegexLikeExpressions at this point, so a later setter call on
      // the builder does not affect translators already built.
      return new TranslatorOpenSearch(this);
    }

    /**
     * Sets the flag that visit(Like) passes to fromLikeToRegex and returns this builder so calls
     * can be chained before build.
     */
    public TranslatorBuilder<QueryBuilder> allowRegexLikeExpressions(boolean allowRegexLikeExpressions) {
      this.allowRegexLikeExpressions = allowRegexLikeExpressions;
      return this;
    }
  }
}
