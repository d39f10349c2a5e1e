/*
 * Part of the stand-in for the platform's DataSet engine: evaluates DataSet expressions (select
 * items, filters, added fields) on H2. The rows are copied into a temporary table with columns
 * c0..cN, field names in the expression are rewritten to those columns (case-insensitively, not
 * inside string literals, not SQL keywords or function names) and the few spellings H2 reads
 * otherwise are translated: "!= null" / "= null" and the cast type names Long, Integer, String,
 * BigDecimal, Double.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

final class AlgoSql {
    private AlgoSql() {
    }

    enum Kind { IDENT, NUMBER, STRING, OP, LPAREN, RPAREN, COMMA }

    static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        String lower() {
            return text.toLowerCase(Locale.ROOT);
        }

        boolean isKeyword() {
            return kind == Kind.IDENT && KEYWORDS.contains(lower());
        }

        boolean isName() {
            return kind == Kind.IDENT && !isKeyword();
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** A select item: either a copy of a source column or an expression, with its output name. */
    static final class Item {
        final List<Token> expr;
        final String alias;
        final String text;

        Item(List<Token> expr, String alias, String text) {
            this.expr = expr;
            this.alias = alias;
            this.text = text;
        }

        /** The bare field name when the expression is one name, else null. */
        String plainName() {
            return expr.size() == 1 && expr.get(0).isName() ? expr.get(0).text : null;
        }

        String outputName() {
            return alias != null ? alias : text;
        }
    }

    static final class Result {
        DataType[] types;
        final List<Object[]> values = new ArrayList<>();
        final List<Integer> rowIndexes = new ArrayList<>();
    }

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "select", "from", "where", "case", "when", "then", "else", "end", "and", "or", "not", "in", "is",
            "null", "as", "cast", "between", "like", "true", "false", "exists", "distinct", "escape", "unknown"));

    private static final Map<String, String> CAST_TYPES = new HashMap<>();

    static {
        CAST_TYPES.put("long", "BIGINT");
        CAST_TYPES.put("integer", "INT");
        CAST_TYPES.put("int", "INT");
        CAST_TYPES.put("string", "VARCHAR");
        CAST_TYPES.put("bigdecimal", "DECFLOAT");
        CAST_TYPES.put("double", "DOUBLE PRECISION");
        CAST_TYPES.put("boolean", "BOOLEAN");
        CAST_TYPES.put("date", "TIMESTAMP");
    }

    static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < n && text.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                if (j >= n) {
                    throw new KDException("Unclosed string literal in expression: " + text);
                }
                tokens.add(new Token(Kind.STRING, text.substring(i, j + 1)));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new Token(Kind.NUMBER, text.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$.".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
                tokens.add(new Token(Kind.IDENT, text.substring(i, j)));
                i = j;
            } else if (c == '"') {
                int j = text.indexOf('"', i + 1);
                if (j < 0) {
                    throw new KDException("Unclosed quoted name in expression: " + text);
                }
                tokens.add(new Token(Kind.IDENT, text.substring(i + 1, j)));
                i = j + 1;
            } else if (c == '(') {
                tokens.add(new Token(Kind.LPAREN, "("));
                i++;
            } else if (c == ')') {
                tokens.add(new Token(Kind.RPAREN, ")"));
                i++;
            } else if (c == ',') {
                tokens.add(new Token(Kind.COMMA, ","));
                i++;
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if ("!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two) || "||".equals(two)
                        || "==".equals(two)) {
                    tokens.add(new Token(Kind.OP, "==".equals(two) ? "=" : two));
                    i += 2;
                } else {
                    tokens.add(new Token(Kind.OP, String.valueOf(c)));
                    i++;
                }
            }
        }
        return tokens;
    }

    /**
     * Parses "expr", "expr as alias" or "expr alias"; a trailing name is an alias when what stands
     * before it ends in ')', 'end', a name, a number or a literal.
     */
    static Item parseSelectItem(String text) {
        List<Token> tokens = tokenize(text);
        if (tokens.isEmpty()) {
            throw new KDException("Empty select item");
        }
        int last = tokens.size() - 1;
        Token tail = tokens.get(last);
        if (last >= 1 && tail.isName() && depthAt(tokens, last) == 0) {
            Token before = tokens.get(last - 1);
            if (before.kind == Kind.IDENT && "as".equals(before.lower()) && last >= 2) {
                return new Item(new ArrayList<>(tokens.subList(0, last - 1)), tail.text, text.trim());
            }
            boolean aliasFollows = before.kind == Kind.RPAREN || before.kind == Kind.NUMBER || before.kind == Kind.STRING
                    || before.isName() || (before.kind == Kind.IDENT && "end".equals(before.lower()));
            if (aliasFollows) {
                return new Item(new ArrayList<>(tokens.subList(0, last)), tail.text, text.trim());
            }
        }
        return new Item(tokens, null, text.trim());
    }

    /** Parses an expression given with a separate alias (no alias detection). */
    static Item parseExpression(String text, String alias) {
        List<Token> tokens = tokenize(text);
        if (tokens.isEmpty()) {
            throw new KDException("Empty expression");
        }
        return new Item(tokens, alias, text.trim());
    }

    private static int depthAt(List<Token> tokens, int index) {
        int depth = 0;
        for (int i = 0; i < index; i++) {
            if (tokens.get(i).kind == Kind.LPAREN) {
                depth++;
            } else if (tokens.get(i).kind == Kind.RPAREN) {
                depth--;
            }
        }
        return depth;
    }

    /** Rewrites an expression for H2: names to columns c<i>, null comparisons, cast types. */
    static String toH2(List<Token> tokens, ToIntFunction<String> resolver, String original) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
            Token prev = i > 0 ? tokens.get(i - 1) : null;
            String out = token.text;
            if (token.kind == Kind.OP && next != null && next.kind == Kind.IDENT && "null".equals(next.lower())) {
                if ("!=".equals(token.text) || "<>".equals(token.text)) {
                    out = "IS NOT";
                } else if ("=".equals(token.text)) {
                    out = "IS";
                }
            } else if (token.kind == Kind.IDENT && prev != null && prev.kind == Kind.IDENT && "as".equals(prev.lower())
                    && CAST_TYPES.containsKey(token.lower())) {
                out = CAST_TYPES.get(token.lower());
            } else if (token.isName() && (next == null || next.kind != Kind.LPAREN)) {
                int index = resolver.applyAsInt(token.text);
                if (index >= 0) {
                    out = "c" + index;
                } else if (prev == null || prev.kind != Kind.IDENT || !"as".equals(prev.lower())) {
                    throw new KDException("Field " + token.text + " not found for expression: " + original);
                }
            }
            if (sql.length() > 0) {
                sql.append(' ');
            }
            sql.append(out);
        }
        return sql.toString();
    }

    /**
     * Copies the rows into a temporary table and runs the select expressions (may be empty) with the
     * optional where condition. The result keeps the row order and gives, per result row, the index
     * of its source row.
     */
    static Result run(Field[] fields, List<Object[]> rows, List<String> selects, String where) {
        String[] columnTypes = new String[fields.length];
        for (int c = 0; c < fields.length; c++) {
            columnTypes[c] = columnType(fields[c].getDataType(), rows, c);
        }
        StringBuilder create = new StringBuilder("CREATE LOCAL TEMPORARY TABLE algo_tmp (rn INT");
        StringBuilder insert = new StringBuilder("INSERT INTO algo_tmp VALUES (?");
        for (int c = 0; c < fields.length; c++) {
            create.append(", c").append(c).append(' ').append(columnTypes[c]);
            insert.append(", ?");
        }
        create.append(')');
        insert.append(')');
        StringBuilder query = new StringBuilder("SELECT rn");
        for (String select : selects) {
            query.append(", ").append(select);
        }
        query.append(" FROM algo_tmp");
        if (where != null) {
            query.append(" WHERE ").append(where);
        }
        query.append(" ORDER BY rn");
        try (Connection connection = DB.openConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(create.toString());
            }
            try {
                if (!rows.isEmpty()) {
                    try (PreparedStatement statement = connection.prepareStatement(insert.toString())) {
                        for (int r = 0; r < rows.size(); r++) {
                            Object[] row = rows.get(r);
                            statement.setInt(1, r);
                            for (int c = 0; c < fields.length; c++) {
                                statement.setObject(c + 2, toColumnValue(c < row.length ? row[c] : null, columnTypes[c]));
                            }
                            statement.addBatch();
                        }
                        statement.executeBatch();
                    }
                }
                Result result = new Result();
                try (Statement statement = connection.createStatement();
                     ResultSet resultSet = statement.executeQuery(query.toString())) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    int count = meta.getColumnCount() - 1;
                    result.types = new DataType[count];
                    for (int i = 0; i < count; i++) {
                        result.types[i] = DataType.fromJdbc(meta.getColumnType(i + 2));
                    }
                    while (resultSet.next()) {
                        result.rowIndexes.add(resultSet.getInt(1));
                        Object[] values = new Object[count];
                        for (int i = 0; i < count; i++) {
                            values[i] = readValue(resultSet, i + 2, result.types[i]);
                        }
                        result.values.add(values);
                    }
                }
                return result;
            } finally {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("DROP TABLE IF EXISTS algo_tmp");
                }
            }
        } catch (SQLException e) {
            throw new KDException("DataSet expression failed: " + e.getMessage() + " [" + query + "]");
        }
    }

    /** Reads a result column as the value kind of its DataType (null stays null). */
    static Object readValue(ResultSet resultSet, int column, DataType type) throws SQLException {
        Object value;
        if (type == DataType.LongType) {
            long v = resultSet.getLong(column);
            value = resultSet.wasNull() ? null : v;
        } else if (type == DataType.IntegerType) {
            int v = resultSet.getInt(column);
            value = resultSet.wasNull() ? null : v;
        } else if (type == DataType.BigDecimalType) {
            value = normalize(resultSet.getBigDecimal(column));
        } else if (type == DataType.BooleanType) {
            boolean v = resultSet.getBoolean(column);
            value = resultSet.wasNull() ? null : v;
        } else if (type == DataType.DateType || type == DataType.TimestampType) {
            value = resultSet.getTimestamp(column);
        } else {
            value = resultSet.getString(column);
        }
        return value;
    }

    static BigDecimal normalize(BigDecimal value) {
        if (value != null && value.scale() < 0) {
            return value.setScale(0);
        }
        return value;
    }

    /** H2 column type: the declared type unless the values are of another kind. */
    private static String columnType(DataType declared, List<Object[]> rows, int column) {
        String type = null;
        for (Object[] row : rows) {
            Object value = column < row.length ? row[column] : null;
            if (value == null) {
                continue;
            }
            String kind = kindOf(value);
            type = type == null ? kind : merge(type, kind);
        }
        String declaredType = declared == null ? "VARCHAR" : declared.sqlName();
        if (type == null) {
            return declaredType;
        }
        if (rank(type) > 0 && rank(declaredType) > 0) {
            return rank(type) >= rank(declaredType) ? type : declaredType;
        }
        return type;
    }

    private static String kindOf(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return "INT";
        }
        if (value instanceof Long || value instanceof java.math.BigInteger) {
            return "BIGINT";
        }
        if (value instanceof Number) {
            return "DECFLOAT";
        }
        if (value instanceof Boolean) {
            return "BOOLEAN";
        }
        if (value instanceof Date) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    private static int rank(String type) {
        switch (type) {
            case "INT":
                return 1;
            case "BIGINT":
                return 2;
            case "DECFLOAT":
                return 3;
            default:
                return 0;
        }
    }

    private static String merge(String a, String b) {
        if (a.equals(b)) {
            return a;
        }
        if (rank(a) > 0 && rank(b) > 0) {
            return rank(a) >= rank(b) ? a : b;
        }
        return "VARCHAR";
    }

    private static Object toColumnValue(Object value, String type) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "INT":
                return Row.toLong(value).intValue();
            case "BIGINT":
                return Row.toLong(value);
            case "DECFLOAT":
                return normalize(Row.toBigDecimal(value));
            case "BOOLEAN":
                return Row.toBoolean(value);
            case "TIMESTAMP":
                Date date = Row.toDate(value);
                return date instanceof Timestamp ? date : new Timestamp(date.getTime());
            default:
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
    }
}
