/*
 * Narrows a set of record ids of one entity to those that meet a condition made of filter rows and
 * an optional text expression. init turns both parts into QFilters and keeps them with the entity
 * number. runCondition then queries that entity for the given ids, adding those filters. The
 * nested parser first splits the expression into tokens and then descends through or, and,
 * brackets and single comparisons, so and binds tighter than or. Until init runs, or after init
 * with a null condition, runCondition returns every id it is given.
 */
package kd.tmc.fcs.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Evaluates a condition (filter rows and expression) against records of an entity. init may be
 * called again on the same instance; it replaces the previous condition.
 *
 * The expression is a condition on the entity's fields in the filter's own terms: comparisons
 * "field op value" with op one of = == != <> > >= < <= like, "not like", "in (v, ...)",
 * "not in (v, ...)", "is null", "is not null", joined by and / or and grouped by brackets.
 * Values are 'text' or "text", numbers, true, false or null. Example:
 * (amount >= 1000 or payeename like '%公司%') and status in ('B', 'C').
 */
public class ConditionFactory {

    /**
     * Null until init runs; runCondition treats a null entity as no condition and returns every
     * id.
     */
    private String entityNumber;

    //过滤行条件
    private QFilter rowFilter;

    //表达式条件，无表达式时为空
    private QFilter expressionFilter;

    /**
     * Both filters are cleared first, so a later call with a null condition leaves nothing of the
     * earlier one; a malformed expression throws IllegalArgumentException out of init.
     */
    public void init(CRCondition condition, String entityNumber) {
        this.entityNumber = entityNumber;
        this.rowFilter = null;
        this.expressionFilter = null;
        if (condition == null) {
            return;
        }
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition.getFilterCondition(), true);
        builder.buildFilter(true);
        rowFilter = builder.getQFilter();
        // A blank expression such as "  " is skipped, so isExpressionExecuter stays true.
        if (StringUtils.isNotBlank(condition.getExpression())) {
            expressionFilter = new ExpressionParser(condition.getExpression()).parse();
        }
    }

    /**
     * The ids of records that meet the condition, as a new set; the argument is not changed.
     * Without a condition every id is returned.
     */
    public Set<Long> runCondition(Set<Long> ids) {
        Set<Long> matchIds = new HashSet<>(16);
        // Null or empty input gives an empty set without any query.
        if (ids == null || ids.isEmpty()) {
            return matchIds;
        }
        // Example: ids {1, 2, 3} with no filters come back as a new set {1, 2, 3}; nothing is
        // looked up here, so ids with no record are kept on this path but dropped on the query
        // path.
        if (entityNumber == null || rowFilter == null && expressionFilter == null) {
            matchIds.addAll(ids);
            return matchIds;
        }
        List<QFilter> filters = new ArrayList<>(3);
        // The id filter limits the query to the records passed in.
        filters.add(new QFilter("id", "in", ids));
        if (rowFilter != null) {
            // Copies are passed so the query never holds the filter instances kept for later
            // calls.
            filters.add(rowFilter.copy());
        }
        if (expressionFilter != null) {
            filters.add(expressionFilter.copy());
        }
        // Only the id column is read, because the caller needs nothing but the matching ids.
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", filters.toArray(new QFilter[0]))) {
            matchIds.add(row.getLong("id"));
        }
        return matchIds;
    }

    /**
     * Whether the filter rows alone (a QFilter built from them) carry the whole condition, that
     * is, the condition has no expression. When false, records selected by that QFilter still
     * have to pass runCondition.
     */
    public boolean isExpressionExecuter() {
        // Also true when init was never called or the condition was null.
        return expressionFilter == null;
    }

    /**
     * Turns an expression into a QFilter.
     */
    private static class ExpressionParser {

        private final String text;
        private final List<String> tokens = new ArrayList<>(16);
        /**
         * Index of the next unread token; next advances it, as do the explicit increments after
         * isWord or peek has matched.
         */
        private int pos;

        ExpressionParser(String text) {
            this.text = text;
            // Tokenizing in the constructor means a stray character or an unclosed quote throws
            // before parse is reached.
            tokenize();
        }

        QFilter parse() {
            QFilter filter = expression();
            // Example: "a = 1 )" leaves ")" unread, which gives "unexpected )".
            if (pos < tokens.size()) {
                throw error("unexpected " + tokens.get(pos));
            }
            return filter;
        }

        private QFilter expression() {
            QFilter filter = term();
            // Example: "a = 1 or b = 2 and c = 3" reads as a = 1 or (b = 2 and c = 3), because
            // term collects the and chain first.
            while (isWord("or")) {
                pos++;
                filter = filter.or(term());
            }
            return filter;
        }

        private QFilter term() {
            QFilter filter = factor();
            while (isWord("and")) {
                pos++;
                filter = filter.and(factor());
            }
            return filter;
        }

        private QFilter factor() {
            // A bracket restarts at expression, so groups nest to any depth; a missing closing
            // bracket gives ") expected".
            if ("(".equals(peek())) {
                pos++;
                QFilter filter = expression();
                expect(")");
                return filter;
            }
            return comparison();
        }

        private QFilter comparison() {
            String field = next();
            // Examples: "1 = a" and "'x' = a" are rejected, and so is "_x = 1", since the field
            // must start with a letter.
            if (field.startsWith("'") || !Character.isLetter(field.charAt(0))) {
                throw error("field expected at " + field);
            }
            // Operators and keywords are lower-cased here and isWord ignores case, so IS NOT NULL,
            // Like and IN are all accepted.
            String cp = next().toLowerCase();
            if ("is".equals(cp)) {
                boolean not = isWord("not");
                if (not) {
                    pos++;
                }
                if (!isWord("null")) {
                    throw error("null expected");
                }
                pos++;
                // "x is not null" becomes a "!=" filter against null, and "x is null" an "="
                // filter against null.
                return new QFilter(field, not ? "!=" : "=", null);
            }
            boolean not = "not".equals(cp);
            if (not) {
                cp = next().toLowerCase();
            }
            if ("in".equals(cp)) {
                expect("(");
                List<Object> values = new ArrayList<>(8);
                // At least one value is required: "in ()" fails when value receives ")".
                values.add(value(next()));
                while (",".equals(peek())) {
                    pos++;
                    values.add(value(next()));
                }
                expect(")");
                return new QFilter(field, not ? "not in" : "in", values);
            }
            if ("like".equals(cp)) {
                return new QFilter(field, not ? "not like" : "like", value(next()));
            }
            if (not) {
                // Example: "a not = 1" is rejected here.
                throw error("in or like expected after not");
            }
            switch (cp) {
                // "==" and "<>" are normalised to the operators QFilter is given for equal and not
                // equal.
                case "==":
                    cp = "=";
                    break;
                case "<>":
                    cp = "!=";
                    break;
                case "=":
                case "!=":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    break;
                default:
                    throw error("unknown operator " + cp);
            }
            return new QFilter(field, cp, value(next()));
        }

        private Object value(String token) {
            if (token.startsWith("'")) {
                // Only the content after the marker is kept, so 'null' stays the text "null" and
                // '12' the text "12".
                return token.substring(1);
            }
            String word = token.toLowerCase();
            if ("null".equals(word)) {
                return null;
            }
            if ("true".equals(word) || "false".equals(word)) {
                return Boolean.valueOf(word);
            }
            // Examples: "-7" becomes a Long, while "12.5" and ".5" become BigDecimal; "1." and
            // bare words such as B reach the final error, and a digit run too long for a long
            // throws NumberFormatException from Long.valueOf.
            if (token.matches("-?\\d+")) {
                return Long.valueOf(token);
            }
            if (token.matches("-?\\d*\\.\\d+")) {
                return new BigDecimal(token);
            }
            throw error("value expected at " + token);
        }

        private boolean isWord(String word) {
            // Case is ignored, so the keywords OR, And and NULL all match.
            return pos < tokens.size() && word.equalsIgnoreCase(tokens.get(pos));
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private String next() {
            // Because next throws at the end, a cut-off expression such as "a =" reports
            // "unexpected end".
            if (pos >= tokens.size()) {
                throw error("unexpected end");
            }
            return tokens.get(pos++);
        }

        private void expect(String token) {
            if (!token.equals(next())) {
                throw error(token + " expected");
            }
        }

        /**
         * Text literals become a token starting with a single quote followed by their content;
         * other tokens are words, numbers, operators, brackets and commas.
         */
        private void tokenize() {
            int i = 0;
            int len = text.length();
            while (i < len) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    // Either quote opens a literal, but the token is always marked with a single
                    // quote, so value sees one form.
                    StringBuilder literal = new StringBuilder("'");
                    int j = i + 1;
                    while (true) {
                        if (j >= len) {
                            throw error("unclosed text");
                        }
                        char d = text.charAt(j);
                        if (d == c) {
                            // A doubled closing quote stands for one: 'it''s' gives it's; the
                            // other kind of quote needs no doubling, as in "it's".
                            if (j + 1 < len && text.charAt(j + 1) == c) {
                                literal.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        literal.append(d);
                        j++;
                    }
                    tokens.add(literal.toString());
                    i = j + 1;
                } else if (c == '(' || c == ')' || c == ',') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                    int j = i + 1;
                    // At most one more character from = < > is taken, so "<=", ">=", "<>", "=="
                    // and "!=" are single tokens; a lone "!" or "=>" also becomes a token and is
                    // later rejected as an unknown operator.
                    if (j < len && "=<>".indexOf(text.charAt(j)) >= 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    // A minus sign can only begin a token: "-5" is one token, "a-b" splits into
                    // "a" and "-b", and a lone "-" throws.
                    if (c == '-') {
                        j++;
                    }
                    // Dots are kept so that "payee.name" and "12.5" each stay one token.
                    while (j < len && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
                        j++;
                    }
                    // Characters such as % or ; outside quotes fail here.
                    if (j == i || c == '-' && j == i + 1) {
                        throw error("unexpected character " + c);
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        private IllegalArgumentException error(String message) {
            // The message repeats the whole expression text so the bad condition can be found.
            return new IllegalArgumentException("condition expression \"" + text + "\": " + message);
        }
    }
}
